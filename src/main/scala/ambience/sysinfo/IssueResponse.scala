/*
 * Immutable value carrying two independent string lists; nothing ties their lengths or order
 * together.
 */
package ambience.sysinfo

final case class IssueResponse(
  ids: List[String],
  issues: List[String])
