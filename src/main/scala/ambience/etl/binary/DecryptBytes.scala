/*
 * AES decryption, the password resolved as a secret reference first.
 */
package ambience.etl.binary

import ambience.etl.ETLStepType

object DecryptBytes extends CipherBytes(encrypt = false, resolveSecret = true) {
  val stepType = ETLStepType("binary.DecryptBytes")
}
