package ambience.etl.dateops

import ambience.etl.{Builder, ETLDesignerModule}
import ambience.testkit.TestServer
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import org.slf4j.LoggerFactory

import scala.jdk.CollectionConverters._

/** A server with the etl module served, and the error messages the chains it runs log (through ServerLog). */
class ChainErrors(settings: Map[String, Any] = Map.empty) {
  val server = new TestServer(settings)
  server.serve("etl" -> classOf[ETLDesignerModule].getName)
  val user = server.addUser("dates", Nil)
  private val appender = new ListAppender[ILoggingEvent]
  appender.start()
  LoggerFactory.getLogger(Builder.ServerLog.getClass.getName.stripSuffix("$")).asInstanceOf[Logger].addAppender(appender)

  def errors: List[String] = appender.list.asScala.toList.filter(_.getLevel.toString == "ERROR").map(_.getFormattedMessage)

  /** Whether a step logged this error (after the chain's position). */
  def logged(msg: String): Boolean = errors.exists(_.endsWith(": " + msg))
}
