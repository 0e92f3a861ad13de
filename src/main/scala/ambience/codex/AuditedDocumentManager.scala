/*
 * Stores JSON documents in a collection keyed by the field named by `uniqueKey`, and records an
 * audit entry for each add, update, delete and undelete. Subclasses supply the collection task,
 * key name, audit appender and component, and `init` should run first so the unique column exists.
 * `save` parses the JSON, pulls out an optional `_id` and the key, then sends the document to
 * `update` when an id is present and to `add` when it is not. Each write turns a failed task into
 * an `ErrorExplanation` message with `onErrorHandle`. A matching audit helper then appends an
 * `Action` carrying the success flag and passes the reply through unchanged.
 */
package ambience.codex

import ambience.arch.ELM
import ambience.framework.ErrorExplanation
import ambience.module.UserDB.User
import ambience.util.ONConverter
import com.alvator.api.AuditAPI._
import com.alvator.arch.{Clock, Elixir, LogMessage, LoggingMixin}
import com.alvator.codex.CodexFilter._
import com.alvator.codex.{CodexCollection, CodexFindOptions}
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.{BsonDateTime, BsonObjectId, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.util.{Failure, Success, Try}

/**
 * The self-type requires `LoggingMixin`, which provides the `log` used by each write method.
 */
abstract class AuditedDocumentManager extends DocManager {
    this: LoggingMixin =>
    import CodexFindOptions._
    import DocumentManager._
    import LogMessage._

    def cltnT: Task[CodexCollection]
    def uniqueKey: String
    def auditAppender: AuditAppender
    def auditComponent: Component
    /**
     * Resolved from `Elixir` on first use. It stamps `lastModified` on inserts and replacements.
     */
    lazy val clock: Clock = Elixir.get[Clock]

    def init(): Task[Unit] =
        cltnT.flatMap { cltn => setupUniqueColumn(cltn, uniqueKey) }

    /**
     * Reads every document that has the key field, sorted ascending by it, and converts the whole
     * list into a single relaxed-JSON value.
     */
    def get(user: User): Task[Json] = {
        val options = sorts(Ascending(uniqueKey))
        cltnT.flatMap { cltn =>
            val filter = exists(uniqueKey)
            for {
                docs <- cltn.findO(filter, options).toListL
                json <- Task(ONConverter.bsonToRelaxedJson(docs))
            } yield json
        }
    }

    /**
     * A `Left` from id or key extraction is returned straight away, so no write and no audit
     * happen. For example, with `uniqueKey` "name" and input {"name":" a "}, the key becomes "a",
     * no `_id` is found, and the document goes to `add`.
     */
    def save(user: User, json: Json): Task[LogMessage] = {
        val doc = Document(json.noSpaces)
        val unpacked =
            for {
                optId <- extractId(doc)
                key <- extractKey(doc)
            } yield (optId, key)
        unpacked match {
            case Left(msg) => Task.now(msg)
            case Right((optId, key)) =>
                optId match {
                    case Some(id) => update(user, id, key, doc.updated(uniqueKey, key).updated("_id", id))
                    case _ =>
                        // Collapses `add`'s Either into a `LogMessage`: `Right` becomes `None`,
                        // which is the success value, and `Left` becomes its message.
                        add(user, key, doc.updated(uniqueKey, key)) map {
                            case Right(_) => None
                            case Left(msg) => msg
                        }
                }
        }
    }

    def delete(user: User, hexId: String): Task[LogMessage] = {
        log.info {
            "deleting " + hexId
        }
        val treply =
            Try {
                BsonObjectId(hexId)
            } match {
                // A malformed hex id never reaches the collection. It is still audited, as a
                // failed delete, because the reply is not `None`.
                case Failure(_) =>
                    Task.now {
                        Error("Invalid id")
                    }
                case Success(id) =>
                    cltnT.flatMap { cltn =>
                        // Marks the document with `deleteAction` through `updateOneT` rather than
                        // removing it.
                        cltn.updateOneT(Eq("_id", id), deleteAction(uniqueKey)).map {
                            _ => None
                        } onErrorHandle {
                            ErrorExplanation(s"Delete failed")(_)
                        } map {
                            msg => msg
                        }
                    }
            }
        treply map auditDelete(user, hexId)
    }

    /**
     * A `LogMessage` of `None` means success, so `reply == None` is the audited outcome.
     */
    def auditDelete(user: User, hexId: String) (reply: LogMessage) = {
        val action = Action(reply == None, AuditId(hexId), "Deleted")
        auditAppender.append(AuditMessage(user.name, auditComponent, action))
        reply
    }

    def undelete(user: User, hexId: String): Task[LogMessage] = {
        log.info {
            "undeleting " + hexId
        }
        val treply =
            Try {
                BsonObjectId(hexId)
            } match {
                case Failure(_) =>
                    Task.now {
                        Error("Invalid id")
                    }
                case Success(id) =>
                    cltnT.flatMap { cltn =>
                        // Mirrors `delete`, applying `undeleteAction` to the same key field.
                        cltn.updateOneT(Eq("_id", id), undeleteAction(uniqueKey)).map {
                            _ => None
                        }.onErrorHandle {
                            ErrorExplanation(s"Undelete failed")(_)
                        }.map {
                            msg => msg
                        }
                    }
            }
        treply map auditUndelete(user, hexId)
    }

    protected def auditUndelete(user: User, hexId: String) (reply: LogMessage) = {
        val action = Action(reply == None, AuditId(hexId), "Undeleted")
        auditAppender.append(AuditMessage(user.name, auditComponent, action))
        reply
    }

    protected def add(user: User, key: BsonValue, doc: Document): Task[ELM[BsonObjectId]] = {
        log.info {
            "inserting " + key
        }
        // The id is created before the insert so the audit entry can name it even when the insert
        // fails.
        val id = BsonObjectId()
        val reply: Task[ELM[BsonObjectId]] =
            cltnT.flatMap { cltn =>
                // Any incoming `_id` or `lastModified` in the document is overwritten by these
                // values.
                cltn.insertOneT(doc.updated("_id" -> id, "lastModified" -> BsonDateTime(clock.now))).map {
                    _ => Right(id)
                } onErrorHandle {
                    ex => Left(ErrorExplanation(s"Add failed")(ex))
                } map {
                    either => either
                }
            }
        reply map auditAdd(user, key, doc, id)
    }

    protected def auditAdd(user: User, key: BsonValue, doc: org.mongodb.scala.bson.collection.immutable.Document, id: BsonObjectId)
        (reply: ELM[BsonObjectId]) = {
            // The display name is recorded only for string keys; `asString` throws on other types,
            // and `Try` turns that into `None`.
            val optName = Try { key.asString }.toOption.map(_.getValue)
            val action = Action(reply.isRight, AuditId(id.getValue.toHexString), "Added", optName)
            auditAppender.append(AuditMessage(user.name, auditComponent, action))
            reply
        }

    protected def update(user: User, id: BsonObjectId, key: BsonValue, doc: Document): Task[LogMessage] = {
        log.info {
            "updating " + key
        }
        val reply: Task[LogMessage] =
            cltnT.flatMap { cltn =>
                // The replacement only matches a document with this id that also holds the key
                // field. The reply is `None` whenever the call completes, whatever the match
                // count.
                val and = And(Eq("_id", id), Exists(uniqueKey))
                cltn.replaceOneT(and, doc.updated("lastModified" -> BsonDateTime(clock.now))).map {
                    _ => None
                } onErrorHandle {
                    ErrorExplanation(s"Update failed")(_)
                } map {
                    msg => msg
                }
            }
        reply map auditUpdate(user, id, key, doc)
    }

    protected def auditUpdate(user: User, id: BsonObjectId, key: BsonValue, doc: Document)(reply: LogMessage) = {
        val optName = Try { key.asString }.toOption.map(_.getValue)
        val action = Action(reply == None, AuditId(id.getValue.toHexString), "Updated", optName)
        auditAppender.append(AuditMessage(user.name, auditComponent, action))
        reply
    }

    /**
     * Accepts a native ObjectId or a hex string that parses into one. A missing `_id` means a new
     * document, and any other type or unparsable string is rejected.
     */
    protected def extractId(doc: Document): Either[LogMessage, Option[BsonObjectId]] =
        doc get "_id" match {
            case Some(id: BsonObjectId) => Right(Some(id))
            case Some(id: BsonString) => Try(BsonObjectId(id.getValue)).map(o => Right(Some(o))).getOrElse(Left(Error("Invalid id")))
            case scala.None => Right(scala.None)
            case _ => Left(Error("Invalid id"))
        }

    /**
     * String keys are trimmed, so "  " fails as an empty key and " a " is stored as "a". Keys of
     * any other type pass through unchanged, and a missing field is rejected.
     */
    protected def extractKey(doc: Document): Either[LogMessage, BsonValue] =
        doc get uniqueKey match {
            case Some(key: BsonString) =>
                val s = key.getValue.trim
                if (s.nonEmpty)
                    Right(BsonString(s))
                else
                    Left(Error("Empty key field"))
            case Some(key) => Right(key)
            case scala.None => Left(Error("Missing key field"))
        }
}
