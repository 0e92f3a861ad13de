package ambience.usersettings.twofa

import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Six-digit time-based one-time passwords (RFC 6238: HMAC-SHA1, 30-second steps). */
object TOTP {
  val StepMillis = 30000L

  /** The codes accepted now: those of the previous, current and next step, so clocks may differ by one step. */
  def seq(secret: TOTPSecret, now: Long = System.currentTimeMillis): Seq[String] = {
    val step = now / StepMillis
    (step - 1 to step + 1).map(code(secret, _))
  }

  def code(secret: TOTPSecret, step: Long): String = {
    val mac = Mac.getInstance("HmacSHA1")
    mac.init(new SecretKeySpec(secret.bytes.toArray, "HmacSHA1"))
    val h      = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array)
    val offset = h(h.length - 1) & 0xf
    val binary = ((h(offset) & 0x7f) << 24) | ((h(offset + 1) & 0xff) << 16) | ((h(offset + 2) & 0xff) << 8) | (h(offset + 3) & 0xff)
    f"${binary % 1000000}%06d"
  }
}
