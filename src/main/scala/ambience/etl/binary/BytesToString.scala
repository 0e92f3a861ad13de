/*
 * Decodes a binary value into text with the charset set in value.
 */
package ambience.etl.binary

import ambience.etl.{ETLRecord, ETLStepType}
import org.bson._

object BytesToString extends BinaryFieldStep {
  val stepType = ETLStepType("binary.BytesToString")

  override val valueLabel = Some("Charset (UTF-8 when empty)")

  def transform(info: Info, doc: ETLRecord, v: BsonValue) = decode(v, info.value)

  def decode(v: BsonValue, charset: String): Either[String, BsonValue] = v match {
    // An unknown charset name throws, which attempt turns into a Left; a string value is refused,
    // unlike bytes().
    case b: BsonBinary => attempt(new BsonString(new String(b.getData, if (charset.trim.isEmpty) "UTF-8" else charset.trim)))
    case _             => Left(s"Not bytes: ${v.getBsonType}")
  }
}
