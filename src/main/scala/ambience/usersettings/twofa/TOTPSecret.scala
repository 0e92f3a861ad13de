package ambience.usersettings.twofa

import org.apache.commons.codec.binary.Base32

import java.security.SecureRandom

/** The shared secret of time-based one-time passwords (RFC 6238), kept and shown in Base32. */
final case class TOTPSecret(bytes: Vector[Byte]) {
  def toBase32: String = new Base32().encodeToString(bytes.toArray).replace("=", "")
}

object TOTPSecret {
  private val random = new SecureRandom

  /** A new random 160-bit secret. */
  def apply(): TOTPSecret = {
    val b = new Array[Byte](20)
    random.nextBytes(b)
    TOTPSecret(b.toVector)
  }

  /** The secret of its Base32 text (case and spaces ignored). */
  def apply(code: String): TOTPSecret =
    TOTPSecret(new Base32().decode(code.replace(" ", "").toUpperCase).toVector)
}
