/*
 * Sends a production notification for each record in an ETL stream and passes the record on
 * unchanged. The level, subject and message are read from record fields named in the step's stored
 * Info JSON, which the settings panel edits. build decodes that JSON and turns run into a stream
 * transformation. For each record, the lookups and the send are chained so the first Left skips
 * the remaining steps, and that error is handed to cxt.logRecord with the record.
 */
package ambience
package etl
package amb

import cats.implicits._
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage.Error
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import ambience.arch._
import ambience.api.Notifications
import ambience.framework.EventBus
import ambience.module.UserDB
import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel.SelectChoice
import ambience.panel._
import ambience.notify._

object ProductionNotify extends PanelBuilder {
  final case class Info(
      source: String = "",
      levelField: String = "",
      subjectField: String = "",
      messageField: String = "")

  final case class Request(
      level: Notifications.Level,
      subject: String,
      message: String)

  val stepType = ETLStepType("amb.ProductionNotify")

  lazy val eventBus: EventBus = Elixir.get[EventBus]
  lazy val userDB: UserDB = Elixir.get[UserDB]

  import Notifications.{Error ⇒ Err, Info ⇒ InfoLevel, Warning}

  val Levels = List(InfoLevel.id, Warning.id, Err.id)
  val LevelChoices = Levels.map(s ⇒ SelectChoice(s, Json.fromString(s)))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or undecodable step JSON falls back to an all-empty Info, so the panel opens with
    // blank fields instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val source = PanelItem.text("source", "Source", info.source)
    val levelField = PanelItem.text("levelField", "Level Field", info.levelField)
    val subjectField = PanelItem.text("subjectField", "Subject Field", info.subjectField)
    val messageField = PanelItem.text("messageField", "Message Field", info.messageField)
    Task(Panel(List(source, levelField, subjectField, messageField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // A decode failure returns circe's message as Left; success replaces the step's JSON with the
    // re-encoded Info.
    Task(results.as[Info].bimap(
      err ⇒ err.message,
      info ⇒ step.copy(json = info.asJson)
    ))

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(
      error(step, _),
      info ⇒ run(cxt)(info)(_)
    )

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mapEval handles records one at a time and in order, waiting for each send before the next
    // record.
    from.mapEval(run(cxt, info)(_))

  def run(cxt: Builder.Context, info: Info)(doc: ETLRecord): Task[ETLRecord] = {
    val source = Notifications.Source(info.source)

    // EitherTELM makes the chain stop at the first Left: a missing subject, for example, skips
    // getMessage and the send.
    val req = for {
      level ← EitherTELM(getLevel(doc, info))
      subject ← EitherTELM(getSubject(doc, info))
      message ← EitherTELM(getMessage(doc, info))
      _ ← EitherTELM(runRequest(source, Request(level, subject, message)))
    } yield ()

    req.value.flatMap {
      case Right(_) ⇒ Task.now(doc)
      case Left(err) ⇒ cxt.logRecord(doc, err)
    }
  }

  def getLevel(doc: ETLRecord, info: Info): TELM[Notifications.Level] =
    Task {
      // An empty levelField, or a record without that field, defaults to Info; only an unknown
      // string fails, e.g. "debug" gives "Invalid level value: debug".
      if (info.levelField.isEmpty) Right(InfoLevel) else
      BsonETL.getString(doc, info.levelField).map(_.getValue) match {
        case Some(InfoLevel.id) ⇒ Right(InfoLevel)
        case Some(Warning.id) ⇒ Right(Warning)
        case Some(Err.id) ⇒ Right(Err)
        case Some(s) ⇒ Left(Error(s"Invalid level value: $s"))
        case None ⇒ Right(InfoLevel)
      }
    }

  def getSubject(doc: ETLRecord, info: Info): TELM[String] =
    Task {
      // Unlike the level, the subject is required, and its absence gives a Left naming the
      // configured field.
      BsonETL.getString(doc, info.subjectField).map(_.getValue) match {
        case Some(s) ⇒ Right(s)
        case None ⇒ Left(Error(s"Missing subject field: ${info.subjectField}"))
      }
    }

  def getMessage(doc: ETLRecord, info: Info): TELM[String] =
    Task {
      BsonETL.getString(doc, info.messageField).map(_.getValue) match {
        case Some(s) ⇒ Right(s)
        case None ⇒ Left(Error(s"Missing message field: ${info.messageField}"))
      }
    }

  def runRequest(
      source: Notifications.Source,
      r: Request): TELMU =
    // The send's result is wrapped in Right, so this step adds no Left of its own; a failed Task
    // is not turned into a Left here.
    ProductionNotifications.
          send(r.level, source, Notifications.SimpleMessage(r.subject, r.message)).
          map(Right(_))
}
