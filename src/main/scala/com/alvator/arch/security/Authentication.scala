package com.alvator.arch.security

import scala.util.DynamicVariable

import com.alvator.arch.Credentials

/** The credentials that the current thread's work runs with. */
object Authentication {
  private val current = new DynamicVariable[Option[Credentials]](None)

  def withCredentials[T](c: Credentials)(body: => T): T = current.withValue(Some(c))(body)

  /** The current credentials; throws outside withCredentials. */
  def credentials: Credentials =
    current.value.getOrElse(throw new IllegalStateException("No credentials: not run within withCredentials"))

  def isAdmin: Boolean = current.value.exists(_.isAdmin.value)
}
