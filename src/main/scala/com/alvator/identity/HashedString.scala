package com.alvator.identity

import scala.language.implicitConversions

/** A password hash as stored, in the form `pbkdf2-sha256$iterations$salt$hash` (salt and hash in Base64). */
final case class HashedString(value: String) {
  override def toString: String = "HashedString(XXX)"
}

object HashedString {
  implicit def toStr(h: HashedString): String = h.value
  implicit def fromStr(s: String): HashedString = HashedString(s)
}
