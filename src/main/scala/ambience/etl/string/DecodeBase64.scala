/*
 * ETL step that decodes a Base64 field string into raw bytes, which are stored as BSON binary
 * instead of text.
 */
package ambience.etl.string

import ambience.etl.ETLStepType
import org.apache.commons.codec.binary.Base64
import org.bson.BsonValue
import org.mongodb.scala.bson.BsonBinary

object DecodeBase64 extends AbstractStringToBson {

  override val stepType: ETLStepType = ETLStepType("string.DecodeBase64")

  /**
   * Commons-codec's decodeBase64 skips characters outside the Base64 alphabet rather than
   * throwing, so malformed input yields partial bytes.
   */
  override def transformToBson(fieldValue: String): BsonValue = BsonBinary(Base64.decodeBase64(fieldValue))

}
