package com.alvator.arch

/** Where the report engine reports errors, messages and progress. */
trait IErrorHandler {
  def error(msg: String): Unit
  def error(msg: String, t: Throwable): Unit
  def userError(msg: String): Unit
  def warn(msg: String): Unit
  def info(msg: String): Unit
  def setProgress(s: String): Unit
}
