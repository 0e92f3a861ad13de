/*
 * Turns a throwable into an error LogMessage prefixed with base. MongoDB write errors and Codex
 * exceptions whose message contains "duplicate key error" get a short readable text instead of the
 * raw message, either a fixed one or one naming dupValue. Every other error goes to
 * defaultBehaviour, which appends the exception's message and class name.
 */
package ambience
package framework

import com.alvator.arch.LogMessage
import com.alvator.codex.CodexException
import com.mongodb.MongoWriteException

object ErrorExplanation {
  def apply(base: String)(ex: Throwable): LogMessage = ex match {
    case ex: MongoWriteException =>
      if (ex.getMessage.contains("duplicate key error") == false) defaultBehaviour(base, ex)
      else message(base, "Duplicate key error", ex)

    case ex: CodexException =>
      if (ex.getMessage.contains("duplicate key error") == false) defaultBehaviour(base, ex)
      else message(base, "Duplicate key error", ex)

    case _ => defaultBehaviour(base, ex)
  } // apply

  /**
   * Example: base "Save", dupValue "alpha" and a duplicate-key MongoWriteException give "Save:
   * Name alpha not available".
   */
  def apply(base: String, dupValue: String)(ex: Throwable): LogMessage = ex match {
    case ex: MongoWriteException =>
      if (ex.getMessage.contains("duplicate key error") == false) defaultBehaviour(base, ex)
      else message(base, s"Name $dupValue not available", ex)

    case ex: CodexException =>
      if (ex.getMessage.contains("duplicate key error") == false) defaultBehaviour(base, ex)
      else message(base, s"Name $dupValue not available", ex)

    case _ => defaultBehaviour(base, ex)
  } // apply

  def defaultBehaviour(base: String, ex: Throwable): LogMessage = {
    val cls = ex.getClass.getCanonicalName
    // getMessage may be null, so the exception's toString is used instead.
    val msg = Option(ex.getMessage).getOrElse(ex.toString)
    LogMessage.ErrorEx(s"$base: $msg [$cls]", ex)
  } // defaultBehaviour

  def message(base: String, msg: String, ex: Throwable): LogMessage =
    LogMessage.ErrorEx(s"$base: $msg", ex)
} // ErrorExplanation
