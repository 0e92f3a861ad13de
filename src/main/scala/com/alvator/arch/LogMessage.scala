package com.alvator.arch

/**
 * A message with a level, returned by operations instead of being logged at once: Left(LogMessage) is a failure,
 * LogMessage.None is success with nothing to say.
 */
sealed trait LogMessage {
  def msg: String
}

object LogMessage {
  final case class Error(msg: String) extends LogMessage
  final case class Warn(msg: String) extends LogMessage
  final case class Info(msg: String) extends LogMessage
  final case class Debug(msg: String) extends LogMessage
  final case class ErrorEx(msg: String, ex: Throwable) extends LogMessage
  case object None extends LogMessage {
    val msg: String = ""
  }
  final case class LogMessageList(list: List[LogMessage]) extends LogMessage {
    def msg: String = list.map(_.msg).mkString("\n")
  }
}
