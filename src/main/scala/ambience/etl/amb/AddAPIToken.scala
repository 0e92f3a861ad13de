/*
 * For each incoming record, this ETL step creates an API token for a configured user, stores it in
 * the APITokens collection, writes an audit entry, and passes the record on with token fields
 * added. The step's Info settings are decoded from the step JSON, both when the flow is built and
 * when the editor panel is shown, and savePanel writes edited panel values back. In run, user
 * lookup, document building, insert and audit are chained in EitherT, so the first Left stops the
 * chain.
 */
package ambience.etl.amb

import ambience.arch.Arch
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.module.UserDB.User
import ambience.module.{UserDB => UDB}
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.data.EitherT
import cats.implicits._
import com.alvator.api.AuditAPI._
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage.{Error => Err}
import com.alvator.codex.{CodexCollection, CodexDB}
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBoolean, BsonDateTime, BsonObjectId, BsonString}

import java.util.UUID

object AddAPIToken extends PanelBuilder {
  val stepType = ETLStepType("amb.AddAPIToken")

  /**
   * Durations are milliseconds: OneHour is 3,600,000 and OneDay is 86,400,000.
   */
  val OneHour = 60L * 60L * 1000L
  val OneDay: Long = OneHour * 24L

  final case class Info(user: String = "", expireAfter: Long = OneDay, addCookie: Boolean = false)

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError via error(step); success yields a flow function that
    // runs this step with the decoded settings.
    step.json.as[Info].bimap(error(step), info =>
      (from: Observable[ETLRecord]) => run(cxt)(info)(from)
    )

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable settings fall back to Info(), so the panel still opens with an empty user and a
    // one-day expiry.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    // Choice values are millisecond longs, so savePanel decodes them straight into expireAfter;
    // "Six hours" is 21,600,000.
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

    Task {
      Panel(
        List(
          PanelItem.text("user", "User Name", info.user),
          PanelItem.select("expireAfter", "Expire After", Json.fromLong(info.expireAfter), expiryChoices),
          PanelItem.checkbox("addCookie", "Add Cookie", info.addCookie)
        )
      )
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(_.message, info =>
        step.copy(json = info.asJson)
      )
    }

  /**
   * Values computed once per record, so the stored token, the audit entry and the output record
   * agree.
   */
  final case class Items(
    now: Long,
    token: BsonString,
    userId: BsonObjectId,
    addCookie: BsonBoolean,
    expireAt: BsonDateTime
  )

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // The privilege is checked on the user running the ETL, not on the target user; without it no
    // token is created and the stream goes to cxt.logStart with the error.
    if (cxt.user.privileges.contains("mod-api-tokens")) {
      from.mapEval { in =>
        val ret: EitherT[Task, String, ETLRecord] =
          for {
            cltn    <- EitherT(cltnT.map(_.asRight[String]))
            items   <- EitherT(buildItems(info))
            newDoc  <- EitherT(buildAPIToken(cxt.user, items))
            // Only Left values short-circuit here; a failed insert fails the Task instead.
            _       <- EitherT(cltn.insertOneT(newDoc).map(_.asRight[String]))
            _       <- EitherT(addToAuditLog(cxt.user, items, newDoc))
          } yield
            in.updated(("token", items.token), ("userId", items.userId), ("expireAt", items.expireAt))

        ret.value.flatMap {
          case Right(doc) => Task.now(doc)
          // A Left, such as "User bob not found", sends the input record to cxt.logRecord with
          // that message.
          case Left(err)  => cxt.logRecord(in)(Err(err))
        }
      }
    } else cxt.logStart(from)(Err(s"User ${cxt.user.name} does not have mod-api-tokens privilege"))

  def addToAuditLog(user: User, items: Items, doc: ETLRecord): Task[Either[String, Unit]] =
    Task {
      // buildAPIToken sets _id as a string UUID, so this lookup normally succeeds; "Unknown"
      // covers a missing id.
      val id = doc.get[BsonString]("_id").map(_.getValue).getOrElse("Unknown")
      val name = Arch.maskUUID(items.token.getValue)
      val action = Action(success = true, AuditId(id), "Added", Some(name))
      val auditMsg = AuditMessage(user.name, auditComponent, action)
      auditAppender.append(auditMsg)
      Right(())
    }

  def buildItems(info: Info): Task[Either[String, Items]] =
    // One clock reading drives both times: with now = 1,000,000 and a one-hour expiry, expireAt is
    // 4,600,000.
    userDB.getUserByName(info.user) map {
      case Some(user) =>
        val now = System.currentTimeMillis()
        val token = BsonString(UUID.randomUUID().toString)
        val expireAt = BsonDateTime(now + info.expireAfter)
        Right(Items(now, token, BsonObjectId(user.id), BsonBoolean(info.addCookie), expireAt))
      case None => Left(s"User ${info.user} not found")
    }

  /**
   * _id and token are separate random UUIDs, and owner records the ETL user while userId is the
   * target user.
   */
  def buildAPIToken(user: UDB.User, items: Items): Task[Either[String, ETLRecord]] =
    Task.now {
      Right(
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
      )
    }

  /**
   * Lazy, so each service is fetched from Elixir on first use; cltnT is memoized, so the
   * collection lookup runs once.
   */
  lazy val userDB: UDB = Elixir.get[UDB]
  lazy val cltnT: Task[CodexCollection] = Elixir.get[CodexDB].getCodexCollection("APITokens").memoize
  lazy val auditAppender: AuditAppender = Elixir.get[AuditAppender]
  lazy val auditComponent = Component("etl-ambience", "AddAPIToken")
}
