package ambience.util

object ExceptionUtil {
  /** The exception's message, or its class name when it has none. */
  def getMessage(ex: Throwable): String = Option(ex.getMessage).filter(_.trim.nonEmpty).getOrElse(ex.getClass.getName)
}
