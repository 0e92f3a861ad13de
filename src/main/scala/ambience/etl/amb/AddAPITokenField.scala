/*
 * An ETL step that, for each incoming record, looks up a user by the name held in a configured
 * field, stores a new API token document for that user in the APITokens collection, writes an
 * audit entry, and passes the record on with token, userId and expireAt added. Its settings (Info)
 * are read from the step JSON by build and edited through buildPanel and savePanel. In run, the
 * per-record stages are chained in EitherT, so the first Left skips the remaining stages and hands
 * the record to cxt.logRecord. Users lacking the mod-api-tokens privilege get the whole stream
 * passed to cxt.logStart with an error instead.
 */
package ambience
package etl
package amb

import module.UserDB
import UserDB.User
import bson.BsonETL
import arch.Arch.maskUUID
import etl.serverui.PanelBuilder
import panel.Panel
import Panel.SelectChoice

import java.util.UUID

import cats.implicits.*
import cats.data.EitherT

import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage.{None => _, _}
import com.alvator.api.AuditAPI.*
import com.alvator.codex.CodexDB

import io.circe.Json
import io.circe.syntax.given
import io.circe.generic.auto.given

import monix.eval.Task
import monix.reactive.Observable

import org.mongodb.scala.bson.*
import org.mongodb.scala.bson.collection.immutable.Document

object AddAPITokenField extends PanelBuilder:
  override
  val stepType = ETLStepType("amb.AddAPITokenField")

  /**
   * Durations are in milliseconds: OneHour is 3,600,000 and OneDay is 86,400,000.
   */
  val OneHour: Long = 60 * 60 * 1000
  
  val OneDay = OneHour * 24

  final case class Info(userField: String = "", expireAfter: Long = OneDay, addCookie: Boolean = false)

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A JSON decode failure becomes a BuildError, while success yields run partially applied to
    // the context and settings.
    step.json.as[Info].leftMap(error(step, _)).map(info => run(cxt)(info))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // Malformed step JSON falls back to the default Info so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    import etl.serverui.PanelItem

    // Choice values are milliseconds matching Info.expireAfter, e.g. Two days is 172,800,000.
    val expiryChoices = List(
      SelectChoice("One hour", Json.fromLong(OneHour)),
      SelectChoice("Two hours", Json.fromLong(OneHour * 2)),
      SelectChoice("Three hours", Json.fromLong(OneHour * 3)),
      SelectChoice("Six hours", Json.fromLong(OneHour * 6)),
      SelectChoice("Twelve hours", Json.fromLong(OneHour * 12)),
      SelectChoice("One day", Json.fromLong(OneDay)),
      SelectChoice("Two days", Json.fromLong(OneDay * 2)),
      SelectChoice("Three days", Json.fromLong(OneDay * 3)),
      SelectChoice("One week", Json.fromLong(OneDay * 7))
    )

    Task(Panel(List(
      PanelItem.text("userField", "User Name Field", info.userField),
      PanelItem.select("expireAfter", "Expire After", Json.fromLong(info.expireAfter), expiryChoices),
      PanelItem.checkbox("addCookie", "Add Cookie", info.addCookie)
    )))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // The decoder's message is returned as Left, and on success the step JSON is replaced by the
    // re-encoded Info.
    Task(results.as[Info].leftMap(_.message).map(info => step.copy(json = info.asJson)))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    if cxt.user.privileges.contains("mod-api-tokens") then
      from.mapEval: in =>
        val ret =
          for
            // Fetching the collection cannot yield a Left, so its result is wrapped in Right to
            // fit the chain.
            cltn <- EitherT(cltnT.map(_.asRight))
            items <- EitherT(buildItems(info, in))
            newDoc <- EitherT(buildAPIToken(cxt.user, items))
            // The audit entry is written only after insertOneT completes.
            _ <- EitherT(cltn.insertOneT(newDoc).map(_.asRight))
            _ <- EitherT(addToAuditLog(cxt.user, items, newDoc))
          yield
            in.updated("token", items.token).updated("userId", items.userId).updated("expireAt", items.expireAt)

        ret.value.flatMap:
          case Right(doc) => Task.now(doc)
          case Left(err) => cxt.logRecord(in, Error(err))
    else
      cxt.logStart(from, Error(s"User ${cxt.user.name} does not have mod-api-tokens privilege"))

  final case class Items(now: Long, token: BsonString, userId: BsonObjectId, addCookie: BsonBoolean, expireAt: BsonDateTime)

  def addToAuditLog(user: User, items: Items, doc: ETLRecord): Task[Either[String, Unit]] = Task:
    // buildAPIToken stores _id as a string, so it is read as BsonString, with "Unknown" as the
    // fallback.
    val id = doc.get[BsonString]("_id").map(_.getValue).getOrElse("Unknown")
    val name = maskUUID(items.token.getValue)
    val action = Action(true, AuditId(id), "Added", Some(name))
    val auditMsg = AuditMessage(user.name, auditComponent, action)

    auditAppender.append(auditMsg)

    Right(())

  lazy val userDB = Elixir.get[UserDB]
  /**
   * memoize makes the collection lookup run once and be shared by every record.
   */
  lazy val cltnT = Elixir.get[CodexDB].getCodexCollection("APITokens").memoize

  def buildItems(info: Info, doc: ETLRecord): Task[Either[String, Items]] =
    // A missing or non-string user field takes the getOrElse branch. Example: expireAfter
    // 3,600,000 with now 1,000,000 gives expireAt 3,601,000.
    BsonETL.getString(doc, info.userField).map: userName =>
      for result <- userDB.getUserByName(userName.getValue) yield result match
        case Some(user) =>
          val now = System.currentTimeMillis()
          val token = BsonString(UUID.randomUUID().toString)
          val expireAt = BsonDateTime(now + info.expireAfter)
          Right(Items(now, token, BsonObjectId(user.id), BsonBoolean(info.addCookie), expireAt))
        case None => Left(s"User ${userName.getValue} not found")
    .getOrElse:
      Task.now(Left(s"String field ${info.userField} holding user name not available"))

  /**
   * _id and token come from separate random UUIDs, owner is the ETL user's id and userId is the
   * target user's id.
   */
  def buildAPIToken(user: User, items: Items): Task[Either[String, ETLRecord]] =
    Task.now:
      Right:
        ETLRecord(
          "_id" -> UUID.randomUUID().toString,
          "token" -> items.token,
          "userId" -> items.userId,
          "description" -> BsonString("Added by ETL"),
          "addCookie" -> items.addCookie,
          "enabled" -> BsonBoolean(true),
          "expireAt" -> items.expireAt,
          "lastModified" -> BsonDateTime(items.now),
          "owner" -> BsonString(user.id)
        )

  lazy val auditAppender = Elixir.get[AuditAppender]
  lazy val auditComponent = Component("etl-ambience", "AddAPITokenField")
