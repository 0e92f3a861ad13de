package com.alvator.gravity

import com.alvator.gravity.Gravity.Header

/**
 * A cookie: as the request carries it (name and value), or as a response sets it. `extension` and `sameSite` are
 * attributes written as given, e.g. "SameSite=Lax; Partitioned".
 */
final case class GravityCookie(
  name: String,
  value: String,
  maxAge: Option[Long] = None,
  path: Option[String] = None,
  secure: Boolean = false,
  httpOnly: Boolean = false,
  extension: Option[String] = None,
  sameSite: Option[String] = None
) {

  def asSetCookieHeader: Header = {
    val attributes =
      maxAge.map(age => s"Max-Age=$age").toList ++
        path.map(p => s"Path=$p") ++
        Option.when(secure)("Secure") ++
        Option.when(httpOnly)("HttpOnly") ++
        extension.filter(_.nonEmpty) ++
        sameSite.filter(_.nonEmpty)
    Header("Set-Cookie", (s"$name=$value" :: attributes).mkString("; "))
  }
}
