/*
 * Stores, lists, downloads and edits per-user JSON documents in a Codex collection whose `_id` is
 * a UUID string, with each document carrying an `owner` and a key field named by the subclass's
 * uniqueKey. Reads are narrowed by URFilter.accessFilterT, while update, delete, undelete and the
 * upload reuse check match both `_id` and `owner` through getEditFilter. save validates the id and
 * key, then routes to update when an id is present or to add otherwise. upload uses uuidExists to
 * keep, reuse or replace the incoming `_id`. Listing and update only match documents that still
 * hold the key field, and uuidExists counts a document without it as inactive.
 */
package ambience
package codex

import module.UserDB.User
import util.ONConverter.bsonToRelaxedJson
import framework.ErrorExplanation

import com.alvator.arch.{Clock, DataBytes, Elixir, LogMessage, LoggingMixin}
import com.alvator.codex.{CodexCollection, CodexFilter, CodexFindOptions}
import com.alvator.gravity.{Gravity, GravityResponse}
import com.alvator.mongodb.BsonUtils

import io.circe.Json

import monix.eval.Task

import org.mongodb.scala.bson.{BsonDateTime, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import java.util.UUID

import CodexFilter._
import CodexFindOptions._
import Gravity._
import GravityResponse._

object UUIDDocumentManager {
  // Filter helpers
  def withId(uuid: String): CodexFilter       = Eq("_id", BsonString(uuid))
  /**
   * Overload for ids that are already BSON strings, so callers skip re-wrapping.
   */
  def withId(uuid: BsonString): CodexFilter   = Eq("_id", uuid)
  def owner(user: User):        CodexFilter   = Eq("owner", BsonString(user.id))
}

import DocumentManager._
import UUIDDocumentManager._

/**
 * Subclasses supply the collection, the key field name and the download extension, and must mix in
 * LoggingMixin for logInfo.
 */
abstract class UUIDDocumentManager {
  this: LoggingMixin =>

  /**
   * Lazy, so the Elixir lookup happens on first use in withLastModified, not at construction.
   */
  lazy val clock:         Clock = Elixir.get[Clock]

  def cltnT:              Task[CodexCollection]

  def uniqueKey:          String
  def extension:          String

  def init():             Task[Unit] =
    for {
      cltn <- cltnT
      _    <- setupUniqueColumn(cltn, uniqueKey)
    } yield ()

  /**
   * With uniqueKey "name", extension ".json" and {"name":"a"}, this gives "a.json". A missing or
   * non-string key gives "unknown.json".
   */
  def filenameExtractor(json: Json): String = {
    val name = json.hcursor.downField(uniqueKey).focus.flatMap(_.asString).getOrElse("unknown")

    name + extension
  }

  def get(user: User): Task[Json] = {
    val options = sorts(Ascending(uniqueKey))

    for {
      cltn   <- cltnT
      filter <- URFilter.accessFilterT(user)
      // Documents lacking the key field are left out, and the rest come back ordered ascending by
      // key.
      docs   <- cltn.findO(And(filter, exists(uniqueKey)), options).toListL
      reply = bsonToRelaxedJson(docs)
    } yield reply
  }

  def get(user: User, uuid: String): Task[Option[Json]] =
    for {
      cltn   <- cltnT
      filter <- URFilter.accessFilterT(user)
      optDoc <- cltn.findO(And(filter, Eq("_id", BsonString(uuid)))).firstOptionL
      reply  =  optDoc.map(doc => bsonToRelaxedJson(doc))
    } yield reply

  /**
   * The body is the JSON pretty-printed with two-space indent and sent as an attachment. An
   * inaccessible or absent id yields NotFoundResponse.
   */
  def download(user: User, uuid: String): Task[GravityResponse] =
    get(user, uuid).map {
      case Some(json) =>
        val filename  = filenameExtractor(json)
        val headers   = Headers(Html, ContentDisposition.attachment(filename))
        val bytes     = DataBytes(json.spaces2)

        GravityResponse(headers = headers, body = bytes)

      case None =>
        NotFoundResponse
    }

  def upload(user: User, doc: Document): Task[Unit] =
    for {
      cltn     <- cltnT
      // Reading `_id` inside Task turns an exception from a missing or mistyped id into a failed
      // Task.
      id       <- Task(doc[BsonString]("_id"))
      exists   <- uuidExists(id)

      fullDoc  <-
        if (exists.exists) {
          if (exists.active)
            Task.now(doc.updated("_id" -> newUUID(), "owner" -> BsonString(user.id)))
          else
            cltn.findO(getEditFilter(user, id)).firstOptionL.flatMap {
              case Some(_) => silentDelete(id).map(_ => doc.updated("owner" -> BsonString(user.id)))
              case None    => Task.now(doc.updated("_id" -> newUUID(), "owner" -> BsonString(user.id)))
            }
        } else
          Task.now(doc.updated("owner" -> BsonString(user.id)))

      _        <- cltn.insertOneT(fullDoc)
    } yield ()

  /**
   * A present id yields Left carrying update's LogMessage, which is LogMessage.None on success. A
   * missing id yields Right with the inserted document as JSON.
   */
  def save(user: User, json: Json): Task[Either[LogMessage, Json]] = {
    val doc = Document(json.noSpaces)

    (for {
      optId <- extractId(doc)
      key   <- extractKey(doc)
    } yield (optId, key)) match {
      case Left(msg) =>
        Task.now(Left(msg))

      case Right((optId, key)) =>
        optId match {
          // The trimmed key from extractKey replaces the raw one in the stored document.
          case Some(id) => update(user, id, key, doc.updated(uniqueKey, key)).map(msg => Left(msg))
          case None     => add(user, key, doc.updated(uniqueKey, key)).map(reply => reply.map(docToJson))
        }
    }
  }

  def docToJson(doc: Document): Json = bsonToRelaxedJson(doc)

  def delete(user: User, uuid: String): Task[LogMessage] = {
    val ret =
      for {
        _      <- logInfo(s"deleting $uuid")
        cltn   <- cltnT
        result <- cltn.updateOneT(getEditFilter(user, BsonString(uuid)), deleteAction(uniqueKey))
      } yield LogMessage.None

    // Failures become an explanation message instead of a failed Task.
    ret.onErrorHandle(ex => ErrorExplanation("Delete failed")(ex))
  }

  def undelete(user: User, uuid: String): Task[LogMessage] = {
    val ret =
      for {
        _      <- logInfo(s"undeleting $uuid")
        cltn   <- cltnT
        result <- cltn.updateOneT(getEditFilter(user, BsonString(uuid)), undeleteAction(uniqueKey))
      } yield LogMessage.None

    ret.onErrorHandle(ex => ErrorExplanation("Undelete failed")(ex))
  }

  /**
   * Any incoming `_id` or owner is overwritten with a fresh UUID and the calling user.
   */
  def add(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] = {
    val ret =
      for {
        _        <- logInfo(s"inserting ${showKey(key)}")
        cltn     <- cltnT
        finalDoc <-
          Task {
            val id    = newUUID()
            val owner = BsonString(user.id)
            withLastModified(user, doc.updated("_id" -> id, "owner" -> owner))
          }
        result   <- cltn.insertOneT(finalDoc)
      } yield Right(finalDoc)

    ret.onErrorHandle(ex => Left(ErrorExplanation("Add failed")(ex)))
  }

  def update(user: User, uuid: BsonString, key: BsonValue, doc: Document): Task[LogMessage] = {
    // Requiring the key field means documents lacking it cannot be replaced through save.
    val filter = And(getEditFilter(user, uuid), exists(uniqueKey))
    val ret =
      for {
        _      <- logInfo(s"updating ${showKey(key)}")
        cltn   <- cltnT
        // the owner sent, else the stored one, so a replacement neither drops nor moves it
        kept   <- doc.get[BsonString]("owner") match {
                    case Some(sent) => Task.now(sent)
                    case None       => cltn.findO(filter).firstOptionL
                                         .map(_.flatMap(_.get[BsonString]("owner")).getOrElse(BsonString(user.id)))
                  }
        result <- cltn.replaceOneT(filter, withLastModified(user, doc.updated("owner" -> kept)))
      } yield LogMessage.None

    ret.onErrorHandle(ex => ErrorExplanation("Update failed", BsonUtils.asString(key))(ex))
  }

  def showKey(uuid: BsonValue): String = String.valueOf(uuid)

  protected def logInfo(msg: => String): Task[Unit] = Task(log.info(msg))

  protected def getEditFilter(user: User, uuid: BsonString): CodexFilter =
    And(withId(uuid), owner(user))

  /**
   * A non-string `_id` is rejected. An absent one means the document is new.
   */
  protected def extractId(doc: Document): Either[LogMessage, Option[BsonString]] =
    doc.get[BsonValue]("_id") match {
      case Some(uuid: BsonString) => Right(Some(uuid))
      case Some(_) => Left(LogMessage.Error("Invalid id"))
      case None => Right(None)
    }

  /**
   * Only `_id` and the key are projected, enough to tell whether the document exists and is still
   * active.
   */
  protected def uuidExists(uuid: BsonString): Task[Existence] = {
    val options = projections(Retain("_id", uniqueKey))

    for {
      cltn    <- cltnT
      optDoc  <- cltn.findO(withId(uuid), options).firstOptionL

      reply   =  optDoc match {
                   case Some(doc) => Existence(exists = true, doc.contains(uniqueKey))
                   case None      => Existence(exists = false, active = false)
                 }
    } yield reply
  }

  /**
   * Removes the document outright without logging, unlike delete.
   */
  protected def silentDelete(uuid: BsonString): Task[Unit] =
    for {
      cltn    <- cltnT
      result  <- cltn.deleteOneT(withId(uuid))
    } yield ()

  /**
   * String keys are trimmed, so "  a " becomes "a", while "   " fails as empty. Non-string keys
   * pass through unchanged.
   */
  protected def extractKey(doc: Document): Either[LogMessage, BsonValue] =
    doc.get[BsonValue](uniqueKey) match {
      case Some(key: BsonString) =>
        val s = key.getValue.trim

        if (s.nonEmpty)
          Right(BsonString(s))
        else
          Left(LogMessage.Error("Empty key field"))

      case Some(key) => Right(key)
      case None      => Left(LogMessage.Error("Missing key field"))
    }

  /**
   * Stamps the current clock time and the user's name, not their id.
   */
  protected def withLastModified(user: User, doc: Document): Document =
    doc.updated(
      "lastModified" -> BsonDateTime(clock.now),
      "lastModifiedBy" -> BsonString(user.name)
    )

  /**
   * A random type-4 UUID in canonical string form.
   */
  protected def newUUID(): BsonString = BsonString(UUID.randomUUID().toString)
}
