/*
 * Hashes a binary or UTF-8 string value with SHA-256 into text.
 */
package ambience.etl.binary

import ambience.etl.{ETLRecord, ETLStepType}
import org.bson._

object ChecksumSHA256 extends BinaryFieldStep {
  val stepType = ETLStepType("binary.ChecksumSHA256")

  // Lower-case hex of the digest.
  def transform(info: Info, doc: ETLRecord, v: BsonValue) =
    // Each of the 32 digest bytes gives two hex digits, so 64 characters.
    bytes(v).map(b => new BsonString(java.security.MessageDigest.getInstance("SHA-256").digest(b).map("%02x".format(_)).mkString))
}
