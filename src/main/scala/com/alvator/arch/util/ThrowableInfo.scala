package com.alvator.arch.util

/** What a job log keeps of an exception: its class name and message. */
final case class ThrowableInfo(name: String, message: String)

object ThrowableInfo {
  def apply(t: Throwable): ThrowableInfo = ThrowableInfo(t.getClass.getName, Option(t.getMessage).getOrElse(""))
}
