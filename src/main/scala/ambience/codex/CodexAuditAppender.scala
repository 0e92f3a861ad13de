/*
 * Serialises each audit message into one compact JSON line on the "Audit" logger, with the current
 * instant, user, component, action details and extras.
 */
package ambience.codex

import java.time.Instant

import com.alvator.api.AuditAPI.{AuditAppender, AuditId, AuditIds, AuditMessage, AuditObject}
import com.alvator.arch.NamedLogger
import io.circe.Json

class CodexAuditAppender() extends AuditAppender {
  val log = new NamedLogger("Audit")

  override def append(access: AuditMessage): Unit = {
    // A missing info becomes an empty string, and extras values are always written as JSON
    // strings.
    val json = Json.obj(
      "when" -> Json.fromString(Instant.now().toString),
      "user" -> Json.fromString(access.user),
      "module" -> Json.fromString(access.component.module),
      "component" -> Json.fromString(access.component.component),
      "object" -> buildJson(access.action.obj),
      "verb" -> Json.fromString(access.action.verb),
      "success" -> Json.fromBoolean(access.action.success),
      "info" -> Json.fromString(access.action.info.getOrElse("")),
      "extras" -> Json.fromFields(access.action.extras.map(kv => (kv._1, Json.fromString(kv._2))))
    )
    log.info(json.noSpaces)
  }

  /**
   * A single id becomes a JSON string and a list of ids becomes a JSON array.
   */
  def buildJson(obj: AuditObject): Json = obj match {
    case AuditId(s) => Json.fromString(s)
    case AuditIds(ss) => Json.fromValues(ss.map(s => Json.fromString(s)))
  }
}
