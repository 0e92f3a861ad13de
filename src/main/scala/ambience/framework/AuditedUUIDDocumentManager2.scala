/*
 * Wraps the inherited document operations so that, once each finishes, one audit message with the
 * user's name, the configured component and the document id is appended, and the original reply is
 * returned unchanged. Success is judged per operation: a LogMessage.None reply for delete,
 * undelete and update, status 200 for download, and a Right for add. Subclasses supply the
 * appender and component and must mix in LoggingMixin.
 */
package ambience.framework

import com.alvator.api.AuditAPI._
import ambience.module.UserDB.User

import com.alvator.api.AuditAPI
import com.alvator.arch.{LoggingMixin, LogMessage}
import com.alvator.gravity.GravityResponse
import monix.eval.Task
import org.bson.{BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.util.Try

abstract class AuditedUUIDDocumentManager2 extends UUIDDocumentManager2 { self: LoggingMixin =>
  def auditAppender: AuditAPI.AuditAppender
  def auditComponent: AuditAPI.Component

  override def delete(user: User, uuid: String): Task[LogMessage] =
    super.delete(user, uuid)
      .map { reply =>
        // Any reply other than LogMessage.None is audited as a failure but still returned to the
        // caller.
        val action = Action(reply == LogMessage.None, AuditId(uuid), "Deleted")
        val auditMsg = AuditMessage(user.name, auditComponent, action)
        auditAppender.append(auditMsg)
        reply
      }

  override def undelete(user: User, uuid: String): Task[LogMessage] =
    super.undelete(user, uuid)
      .map { reply =>
        val action = Action(reply == LogMessage.None, AuditId(uuid), "Undeleted")
        val auditMsg = AuditMessage(user.name, auditComponent, action)
        auditAppender.append(auditMsg)
        reply
      }

  override def download(user: User, uuid: String): Task[GravityResponse] =
    super.download(user, uuid)
      .map { reply =>
        // Only exactly 200 counts as success, so other 2xx statuses are audited as failures.
        val action = Action(reply.status == 200, AuditId(uuid), "Downloaded")
        val auditMsg = AuditMessage(user.name, auditComponent, action)
        auditAppender.append(auditMsg)
        reply
      }

  override def add(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] =
    super.add(user, key, doc)
      .map { reply =>
        val optName = Try(key.asString).toOption.map(_.getValue) // Named only when the key is a string.
        val auditId = reply match {
          // On success the new document's _id is audited, or "Unknown" when it is absent; on
          // failure the log message text stands in as the audit id.
          case Right(newDoc) => newDoc.get[BsonString]("_id").map(_.getValue).getOrElse("Unknown")
          case Left(msg)     => msg.msg
        }

        val action: Action = Action(reply.isRight, AuditId(auditId), "Added", optName)
        val auditMsg: AuditMessage = AuditMessage(user.name, auditComponent, action)
        auditAppender.append(auditMsg)
        reply
      }

  override def update(user: User, id: BsonString, key: BsonValue, doc: Document): Task[LogMessage] =
    super.update(user, id, key, doc)
      .map { reply =>
        val optName = Try(key.asString).toOption.map(_.getValue) // Named only when the key is a string.

        // The audited id is the id argument, not the key.
        val action = Action(reply == LogMessage.None, AuditId(id.getValue), "Updated", optName)
        val auditMsg = AuditMessage(user.name, auditComponent, action)
        auditAppender.append(auditMsg)
        reply
      }
}
