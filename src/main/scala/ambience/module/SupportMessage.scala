/*
 * Holds fixed user-facing message strings for licence problems and the support contact.
 */
package ambience
package module

object SupportMessage
{
  final val Text       = "Please contact support@vendor.example"
  final val Invalid    = "Invalid licence"
  final val Expired    = "The licence has expired"
  final val VersionError = "The licence is not compatible with this version"
}
