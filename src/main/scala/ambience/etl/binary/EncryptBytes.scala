/*
 * AES encryption, the password resolved as a secret reference first.
 */
package ambience.etl.binary

import ambience.etl.ETLStepType

object EncryptBytes extends CipherBytes(encrypt = true, resolveSecret = true) {
  val stepType = ETLStepType("binary.EncryptBytes")
}
