package ambience.module.frame

/** The answer to a page's activity ping: the session's new expiry, or why there is none. */
sealed trait ActivityResponse

object ActivityResponse {
  final case class SetExpiryResponse(expiry: Long) extends ActivityResponse
  case object AlreadyExpiredResponse extends ActivityResponse
  case object NoCookieResponse extends ActivityResponse
}
