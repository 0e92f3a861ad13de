/*
 * AES decryption with the password used exactly as written.
 */
package ambience.etl.binary

import ambience.etl.ETLStepType

object SimpleDecryptBytes extends CipherBytes(encrypt = false, resolveSecret = false) {
  val stepType = ETLStepType("binary.SimpleDecryptBytes")
}
