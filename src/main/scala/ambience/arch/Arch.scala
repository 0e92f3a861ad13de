package ambience.arch

import java.util.UUID

/** Small string helpers: optional settings, and UUIDs (made, checked, masked for logs and audits). */
object Arch {

  /** The string, unless it is null or blank. */
  def opts(s: String): Option[String] = Option(s).filter(_.trim.nonEmpty)

  def newUUID(): String = UUID.randomUUID.toString

  private val UUIDPattern = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"

  def isUUID(s: String): Boolean = s != null && s.matches(UUIDPattern)

  /** Only the first 8 characters shown, so that a secret token can be named in a log without being given away. */
  def maskUUID(s: String): String = if (s.length > 8) s.take(8) + "-****" else "****"
}
