/*
 * Helpers that compute SHA-256 digests and render them as lowercase hex strings.
 */
package ambience.sysinfo

import java.io.File
import java.security.MessageDigest

import com.alvator.arch.*
import org.apache.commons.codec.binary.Hex

object Checksum {

  val HashMode = "SHA-256"

  /**
   * Returns a fresh MessageDigest on each call, so callers never share digest state.
   */
  def instance: MessageDigest = MessageDigest.getInstance(HashMode)

  def encodeHexString(bytes: Array[Byte]): String = Hex.encodeHexString(bytes)

  def apply(file: File): String = encodeHexString(instance.digest(file.data))

  /**
   * The string is hashed as its UTF-8 bytes.
   */
  def apply(s: String): String = encodeHexString(instance.digest(s.getBytes("UTF-8")))

}
