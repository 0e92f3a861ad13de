/*
 * Wraps the delete, undelete, download, add and update operations inherited from
 * UUIDDocumentManager so that each appends an audit message after the inherited call finishes and
 * then returns that call's result unchanged. Success is read from the result itself:
 * LogMessage.None for delete, undelete and update, status 200 for download, and Right for add. The
 * audit runs inside map, so a Task that fails records nothing. Implementers supply auditAppender
 * and auditComponent, and the self-type requires LoggingMixin to be mixed in.
 */
package ambience.codex

import com.alvator.api.AuditAPI.{Action, AuditAppender, AuditId, AuditMessage, Component}
import ambience.module.UserDB.User
import com.alvator.arch.{LogMessage, LoggingMixin}
import monix.eval.Task
import org.bson.{BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document
import com.alvator.gravity.GravityResponse

import scala.util.Try

abstract class AuditedUUIDDocumentManager extends UUIDDocumentManager {self: LoggingMixin =>
  def auditAppender: AuditAppender
  def auditComponent: Component

  //TODO onError, audit without result?

  override def delete(user: User, uuid: String): Task[LogMessage] =
    super.delete(user, uuid).map(auditDelete(user, uuid))

  override def undelete(user: User, uuid: String): Task[LogMessage] =
    super.undelete(user, uuid).map(auditUndelete(user, uuid))

  override def download(user: User, uuid: String): Task[GravityResponse] =
    super.download(user, uuid).map(auditDownload(user, uuid))

  override def add(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] =
    super.add(user, key, doc).map(auditAdd(user, key, doc))

  override def update(user: User, id: BsonString, key: BsonValue, doc: Document): Task[LogMessage] =
    super.update(user, id, key, doc).map(auditUpdate(user, id, key, doc))

  def auditDelete(user: User, uuid: String)(reply: LogMessage): LogMessage = {
    // Any reply other than LogMessage.None is recorded as a failure, even an informational
    // message.
    val action   = Action(reply == LogMessage.None, AuditId(uuid), "Deleted")
    val auditMsg = AuditMessage(user.name, auditComponent, action)
    auditAppender.append(auditMsg)
    reply
  }

  def auditUndelete(user: User, uuid: String)(reply: LogMessage): LogMessage = {
    val action   = Action(reply == LogMessage.None, AuditId(uuid), "Undeleted")
    val auditMsg = AuditMessage(user.name, auditComponent, action)
    auditAppender.append(auditMsg)
    reply
  }

  def auditDownload(user: User, uuid: String)(reply: GravityResponse): GravityResponse = {
    // Only status 200 counts as success, so a 204 or a redirect is audited as failed.
    val action   = Action(reply.status == 200, AuditId(uuid), "Downloaded")
    val auditMsg = AuditMessage(user.name, auditComponent, action)
    auditAppender.append(auditMsg)
    reply
  }

  def auditAdd(user: User, key: BsonValue, doc: Document)
              (reply: Either[LogMessage, Document]): Either[LogMessage, Document] = {

    // A name is recorded only when the key is a BSON string, because asString throws for other
    // types and Try turns that into None.
    val optName: Option[String] = Try(key.asString()).toOption.map(_.getValue)
    // On success the id is the new document's _id string, or "Unknown" if it has none. On failure
    // the error text fills the id slot.
    val auditId: String         = reply match {
      case Right(newDoc) => newDoc.get[BsonString]("_id").map(_.getValue).getOrElse("Unknown")
      case Left(msg)     => msg.msg
    }

    val action   = Action(reply.isRight, AuditId(auditId), "Added", optName)
    val auditMsg = AuditMessage(user.name, auditComponent, action)
    auditAppender.append(auditMsg)
    reply
  }

  def auditUpdate(user: User, id: BsonString, key: BsonValue, doc: Document)(reply: LogMessage): LogMessage = {
    val optName: Option[String] = Try(key.asString()).toOption.map(_.getValue)

    // The audit id comes from the id argument, whereas add takes it from the reply.
    val action   = Action(reply == LogMessage.None, AuditId(id.getValue), "Updated", optName)
    val auditMsg = AuditMessage(user.name, auditComponent, action)
    auditAppender.append(auditMsg)
    reply
  }
}
