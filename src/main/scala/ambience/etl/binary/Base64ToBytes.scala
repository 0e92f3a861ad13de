/*
 * Decodes Base64 text in the field into a binary value.
 */
package ambience.etl.binary

import ambience.etl.{ETLRecord, ETLStepType}
import org.bson._

object Base64ToBytes extends BinaryFieldStep {
  val stepType = ETLStepType("binary.Base64ToBytes")

  // Line breaks and spaces in the text are skipped.
  def transform(info: Info, doc: ETLRecord, v: BsonValue) = v match {
    // Bad Base64 throws, and attempt turns that into a logged Left.
    case s: BsonString => attempt(new BsonBinary(java.util.Base64.getDecoder.decode(s.getValue.filterNot(_.isWhitespace))))
    case _             => Left(s"Not a string: ${v.getBsonType}")
  }
}
