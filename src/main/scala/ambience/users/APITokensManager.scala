/*
 * Keeps API token records in the "APITokens" codex collection, which has an expiry index on
 * expireAt, and builds on an audited UUID document manager. Incoming JSON must carry a userId that
 * resolves to an existing user. It then either creates a record with a fresh random UUID token or
 * updates one when both _id and token match a stored record. Before insert, numeric expireAt
 * values become dates. String keys are masked wherever they are shown or audited.
 */
package ambience
package users

import arch._, Arch._
import module.UserDB
import codex.{AuditedUUIDDocumentManager, UUIDDocumentManager}
import cats.data.EitherT
import com.alvator.api.AuditAPI
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.codex.{CodexCollection, CodexFilter => CF, CodexIndex}
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonDateTime, BsonObjectId, BsonString, BsonValue}
import scala.concurrent.ExecutionContext
import scala.util.Try

class APITokensManager(module: APITokensModule) extends AuditedUUIDDocumentManager with LoggingHelper2 {
  // Starts initialization when the manager is built without waiting for it, and the returned
  // future is dropped.
  init().runToFuture

  val auditAppender: AuditAPI.AuditAppender = module.auditAppender
  val auditComponent: AuditAPI.Component    = module.AuditComponent

  implicit lazy val    scheduler: Scheduler = Scheduler.global
  lazy val             exeCxt: ExecutionContext = scheduler
  /**
   * Memoized, so the collection lookup and expiry index creation run once and every later call
   * reuses the same collection.
   */
  lazy val cltnT: Task[CodexCollection] = module.codexDB.getCodexCollection("APITokens").flatMap { c => c.createIndexT(CodexIndex.ExpireAt("expireAt")).map { _ => c } }.memoize
  lazy val uniqueKey    = "token"
  lazy val extension    = ".api-token.json"

  override protected def getEditFilter(user: UserDB.User, uuid: BsonString): CF =
                          CF.And(UUIDDocumentManager.withId(uuid))

  override def save(user: UserDB.User, json: Json): Task[Either[LogMessage, Json]] = {

    val doc = Document(json.noSpaces)

    val result = for {
                   _     <- EitherT(    ensureValidDoc(doc)  )
       ret               <- EitherT( save(user, doc)          )

        } yield ret

          result.value
  }

  /**
   * userId must be an ObjectId and resolve through UserDB by its hex string. If the field is
   * missing, the result is "Invalid request structure"; if no user matches, it is "Invalid
   * request".
   */
  def ensureValidDoc(doc: Document): Task[Either[LogMessage, Unit]] =
      doc.get[BsonObjectId]("userId") match {

        case Some(userId)   => Elixir.get[UserDB].getUserById(userId.getValue.toHexString) map {
                               case Some(_)                                  => Right(())
                               case None                                     => Left(LogMessage.Error("Invalid request"))
                               }

        case None                                   => Task.now( Left(LogMessage.Error("Invalid request structure")) )
      }

  def save(user: UserDB.User, doc: Document): Task[Either[LogMessage, Json]] = {

    val optId             = doc.get[BsonString]("_id").map(_.getValue).flatMap(opts)
    val optToken          = doc.get[BsonString](uniqueKey).map(_.getValue).flatMap(opts)

    (optId, optToken)     match {
      case (None   , None   ) => { val token = BsonString(java.util.UUID.randomUUID.toString)
                                                  // The generated token is written into the document
                                                  // under uniqueKey and also used as the record key.
                                                  add(user, token, doc.updated(uniqueKey -> token)).map { reply => reply.map(docToJson) } }

      case (None   , Some(_)) =>    Task.now( Left(LogMessage.Error("Invalid token with no _id")) )
      case (Some(_), None   ) =>    Task.now( Left(LogMessage.Error("Invalid _id with no token")) )

      case (Some(id), Some(token)) => {

        getExisting(id, token) flatMap {
          case Some(existing)   => update(user, BsonString(id), BsonString(token), doc).map { msg => Left(msg) }
          case None             => Task.now( Left(LogMessage.Error("Cannot update this record")) ) // either no such record, or unique token diff
        }

      }
    }
  }

  def getExisting(id: String, token: String): Task[Option[Document]] = {

    // Matching on both _id and token means a client cannot change an existing record's token
    // through an update.
    val filter = CF.And( CF.Eq("_id", BsonString(id)),  CF.Eq("token", BsonString(token)))
                       cltnT.flatMap { _.findO(filter).firstOptionL }
  }

  override def add(user: UserDB.User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] = {

    // an expireAt of 0 drops the field, any other value becomes a date
    val doc2 = getExpireAt(doc) match {
      case Some(0)    => doc - "expireAt"
      // BsonDateTime takes epoch milliseconds, so an expireAt of 60000 becomes a date one minute
      // after the epoch.
      case Some(num)  => doc.updated("expireAt" -> BsonDateTime(num))
      case None       => doc
    }

    super.add(user, key, doc2)
  }

  /**
   * Reads expireAt only as a 64-bit integer.
   */
  def getExpireAt(doc: Document): Option[Long] = doc.get[org.mongodb.scala.bson.BsonInt64]("expireAt").map(_.getValue)

  /**
   * String keys are masked with maskUUID; any other BSON value is shown through its string form.
   */
  override def showKey(uuid: BsonValue) = uuid match {
    case s: BsonString => maskUUID(s.getValue)
    case other         => s"$other"
  }

  // string keys are masked before they reach the audit log
  override def auditAdd(user: UserDB.User, key: BsonValue, doc: Document) (reply: Either[LogMessage, Document]): Either[LogMessage, Document] = {

    // asString throws on non-string BSON values, so Try turns that case into None and the key is
    // audited unchanged.
    val optName       = Try { key.asString }.toOption.map(_.getValue)
    val maskedKey     = optName.map(maskUUID).map(BsonString(_)).getOrElse(key)
    super.auditAdd(user, maskedKey, doc) (reply)
  }

  override def auditUpdate(user: UserDB.User, id: BsonString, key: BsonValue, doc: Document)(reply: LogMessage): LogMessage = {

    val optName       = Try { key.asString }.toOption.map(_.getValue)
    val maskedKey     = optName.map(maskUUID).map(BsonString(_)).getOrElse(key)

    // Only the key is masked; the record id is passed to the audit as is.
    super.auditUpdate(user, id, maskedKey, doc)(reply)
  }
}
