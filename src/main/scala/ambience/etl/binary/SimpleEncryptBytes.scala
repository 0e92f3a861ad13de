/*
 * AES encryption with the password used exactly as written.
 */
package ambience.etl.binary

import ambience.etl.ETLStepType

object SimpleEncryptBytes extends CipherBytes(encrypt = true, resolveSecret = false) {
  val stepType = ETLStepType("binary.SimpleEncryptBytes")
}
