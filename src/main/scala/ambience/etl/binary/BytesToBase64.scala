/*
 * Encodes binary, or a string's UTF-8 bytes, as Base64 text.
 */
package ambience.etl.binary

import ambience.etl.{ETLRecord, ETLStepType}
import org.bson._

object BytesToBase64 extends BinaryFieldStep {
  val stepType = ETLStepType("binary.BytesToBase64")

  def transform(info: Info, doc: ETLRecord, v: BsonValue) =
    // Padding is kept and no line breaks are added.
    bytes(v).map(b => new BsonString(java.util.Base64.getEncoder.encodeToString(b)))
}
