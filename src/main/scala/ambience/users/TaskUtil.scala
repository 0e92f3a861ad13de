/*
 * Helpers for user tasks that parse hex ids, fold failures into failed Actions with merge, and
 * pass each Action to recordAuditAction, which appends it to the audit log and returns a
 * LogMessage.
 */
package ambience.users

import ambience.module.UserDB.User
import com.alvator.api.AuditAPI.AuditMessage
import com.alvator.api.AuditAPI.AuditAppender
import com.alvator.api.AuditAPI.Component
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage._
import com.alvator.api.AuditAPI.Action
import monix.eval.Task
import org.mongodb.scala.bson.BsonObjectId
object TaskUtil {

  import scala.util.Try

  /**
   * Lazy, so the appender is looked up through Elixir only when the first action is recorded.
   */
  lazy val auditAppender = Elixir.get[AuditAppender]

  // A failure on the left becomes an unsuccessful Action carrying the message
  def merge(hexId: String, verb: String)(in: LogMessage Either Action): Action =
    in.left
      .map(msg => Action(success = false, hexId, verb, Some(msg.msg)))
      .merge

  def toObjectId(hexId: String): Task[LogMessage Either BsonObjectId] = Task.now {
    // Task.now parses at call time; Try turns a malformed hex string into Error("Bad UserId").
    Try(BsonObjectId(hexId)).toOption.toRight(Error("Bad UserId"))
  }

  def recordAuditAction(auditComponent: Component, user: User)(
      action: Action): LogMessage = {
    val auditMsg = AuditMessage(user.name, auditComponent, action)
    auditAppender.append(auditMsg)
    // For example, failed verb "delete" with info "missing" gives Error("delete missing"); with no
    // info the message ends in a space.
    if (action.success) None else Error(s"${action.verb} ${action.info.getOrElse("")}")
  }
}
