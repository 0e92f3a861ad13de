package ambience.etl.dateops

import ambience.etl.{Builder, ETLDesignerModule}
import ambience.testkit.TestServer
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import io.circe.Json
import org.slf4j.LoggerFactory

import java.util.Base64

import scala.jdk.CollectionConverters._

/** A server with the etl module served, and the error messages the chains it runs log (through ServerLog). */
class ChainErrors(settings: Map[String, Any] = Map.empty, modules: List[(String, String)] = Nil, privileges: List[String] = Nil) {
  val server = new TestServer(settings)
  server.serve(("etl" -> classOf[ETLDesignerModule].getName) :: modules*)
  val user = server.addUser("dates", privileges)
  private val appender = new ListAppender[ILoggingEvent]
  appender.start()
  LoggerFactory.getLogger(Builder.ServerLog.getClass.getName.stripSuffix("$")).asInstanceOf[Logger].addAppender(appender)

  /** A secret of the secrets module's local vault, readable by the user. */
  def storeSecret(name: String, value: String): Unit = {
    val saved = server.send("secrets/data", Some(Json.obj("name" -> Json.fromString(name),
      "secret" -> Json.fromString(Base64.getEncoder.encodeToString(value.getBytes)), "locationId" -> Json.fromString("local"),
      "contentId" -> Json.fromString(""), "access" -> Json.arr(Json.obj("accessType" -> Json.fromString("User"),
        "id" -> Json.fromString(user.id)))).noSpaces), Some("dates-token"))
    assert(saved.statusCode == 200, saved.body)
  }

  /** An entry of the System Settings panel (e.g. "aws/s3", "azure/blob"). */
  def storeSetting(kind: String, entry: (String, String)*): Unit = {
    val json = Json.obj(entry.map((k, v) => k -> Json.fromString(v)) :+ ("_id" -> Json.fromString("")) :+ ("enabled" -> Json.True)*)
    val saved = server.send(s"system-settings/$kind/save", Some(json.noSpaces), Some("dates-token"))
    assert(saved.statusCode == 200, saved.body)
  }

  def errors: List[String] = appender.list.asScala.toList.filter(_.getLevel.toString == "ERROR").map(_.getFormattedMessage)

  /** Whether a step logged this error (after the chain's position). */
  def logged(msg: String): Boolean = errors.exists(_.endsWith(": " + msg))
}
