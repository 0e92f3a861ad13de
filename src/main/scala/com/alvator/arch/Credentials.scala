package com.alvator.arch

import com.alvator.arch.Credentials.{ChangePassword, IsAdmin, IsAnon}

/** The identifier of an authenticated user. */
final case class Token(value: String)

/** Who a piece of work runs as (see security.Authentication). */
final case class Credentials(
  token: Token,
  name: String,
  roles: Set[String],
  isAdmin: IsAdmin,
  isAnon: IsAnon,
  changePassword: ChangePassword)

object Credentials {
  final case class IsAdmin(value: Boolean)
  final case class IsAnon(value: Boolean)
  final case class ChangePassword(value: Boolean)
}
