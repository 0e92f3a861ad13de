/*
 * Encrypts and decrypts byte arrays with AES in CBC mode, using a string secret hashed by SHA-256
 * as the key. encrypt returns a fresh random 16-byte IV followed by the ciphertext, and decrypt
 * reads that same layout back with the same secret.
 */
package ambience.framework

import java.security.{MessageDigest, SecureRandom}
import javax.crypto.Cipher
import javax.crypto.spec.{IvParameterSpec, SecretKeySpec}

object AESCipher {

  val Algorithm = "AES/CBC/PKCS5Padding"

  final case class Secret(value: String)

  def encrypt(secret: Secret, data: Array[Byte]): Array[Byte] = {

    // SHA-256 always yields 32 bytes, so the key is AES-256 whatever the secret's length.
    val sha256     = MessageDigest.getInstance("SHA-256").digest(secret.value.getBytes("UTF-8"))
    val cipher     = Cipher.getInstance(Algorithm)
    val rnd        = new SecureRandom()
    val iv         = new Array[Byte](16)

    rnd.nextBytes(iv)

    val secretKeySpec = new SecretKeySpec(sha256, "AES")
    val ivParamSpec   = new IvParameterSpec(iv)

    cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParamSpec)

    // The random IV is prepended to the ciphertext
    iv ++ cipher.doFinal(data)

  }

  def decrypt(secret: Secret, data: Array[Byte]): Array[Byte] = {

    val sha256     = MessageDigest.getInstance("SHA-256").digest(secret.value.getBytes("UTF-8"))
    val cipher     = Cipher.getInstance(Algorithm)
    // The first 16 bytes hold the IV written by encrypt
    val iv         = data.take(16);

    val secretKeySpec = new SecretKeySpec(sha256, "AES")
    val ivParamSpec   = new IvParameterSpec(iv)

    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParamSpec)

    // A wrong secret or damaged data usually fails the padding check, and doFinal then throws.
    cipher.doFinal(data.drop(16))
  }

}
