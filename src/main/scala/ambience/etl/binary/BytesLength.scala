/*
 * Byte count of the field as int32.
 */
package ambience.etl.binary

import ambience.etl.{ETLRecord, ETLStepType}
import org.bson._

object BytesLength extends BinaryFieldStep {
  val stepType = ETLStepType("binary.BytesLength")

  /**
   * A string counts its UTF-8 bytes: "é" gives 2.
   */
  def transform(info: Info, doc: ETLRecord, v: BsonValue) = bytes(v).map(b => new BsonInt32(b.length))
}
