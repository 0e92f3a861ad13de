/*
 * An ETL step that sends a notification for each record it sees. The panel methods edit and save
 * an Info as the step's JSON, and build decodes that JSON into a flow. For each record, the flow
 * reads the recipients, level, subject and message from the named fields, then notifies each
 * recipient. A record that succeeds passes through unchanged; on failure, the error goes to the
 * context's logRecord, and its result is emitted instead.
 */
package ambience.etl.amb

import ambience.api.Notifications
import ambience.api.Notifications.Level
import ambience.arch.*
import ambience.bson.BsonETL
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.framework
import ambience.module.UserDB
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.implicits.*
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.*
import io.circe.generic.auto.*
import io.circe.syntax.*
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonArray, BsonString}

object Notify extends PanelBuilder:
  val stepType: ETLStepType = ETLStepType("amb.Notify")

  def buildPanel(cxt: Context, step: ETLStep): Task[Panel] =

    import PanelItem.*

    // Missing or undecodable step JSON falls back to an Info with every field empty, so a new step
    // still gets a panel.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val source    = text("source", "Source", info.source)
    val toField   = text("toField", "To Field", info.toField)
    val levelField = text("levelField", "Level Field", info.levelField)
    val subjectField = text("subjectField", "Subject Field", info.subjectField)
    val messageField = text("messageField", "Message Field", info.messageField)

    Task(Panel(List(source, toField, levelField, subjectField, messageField)))

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // A decoding failure becomes a Left holding the circe error message; otherwise the step's json
    // is replaced by the re-encoded Info.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Bad step JSON fails at build time through error(step), before any record is read.
    step.json.as[Info].bimap(error(step), info => from => run(cxt)(info)(from))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mapEval handles one record at a time, keeping the input order.
    from.mapEval(doc => run(cxt, info)(doc))

  def run(cxt: Builder.Context, info: Info)(doc: ETLRecord): Task[ETLRecord] =

    val source = Notifications.Source(info.source)

    val req =
      // The reads short-circuit, so the first Left skips the remaining reads and sends no
      // notification.
      for
        recipientNames <- EitherTELM(getRecipientNames(doc, info))
        level <- EitherTELM(getLevel(doc, info))
        subject <- EitherTELM(getSubject(doc, info))
        message <- EitherTELM(getMessage(doc, info))
        _ <- EitherTELM(runRequest(source, Request(recipientNames, level, subject, message)))
      yield ()

    req.value.flatMap {
      case Right(_) =>
        Task.now(doc)
      case Left(err) =>
        cxt.logRecord(doc, err)
    }

  def getRecipientNames(doc: ETLRecord, info: Info): TELM[List[String]] =
    Task {
      // A string value gives one recipient; for an array, only its string elements are kept,
      // without duplicates, so ["a", 3, "a"] gives List("a"). An empty array gives Nil, which
      // runRequest treats as nothing to send.
      BsonETL.get(doc, info.toField) match
        case Some(bs: BsonString) => Right(List(bs.getValue))
        case Some(ba: BsonArray) =>
          Right(ba.toArray.collect { case bv: BsonString => bv.getValue }.toList.distinct)
        case _ =>
          Left(Error("Missing to field: " + info.toField))
    }

  def getLevel(doc: ETLRecord, info: Info): TELM[Level] =
    Task {
      // An empty levelField, or a field where getString finds nothing, defaults to Info; only a
      // string that matches no level id is an error.
      if info.levelField.isEmpty then Right(Notifications.Info)
      else BsonETL.getString(doc, info.levelField).map(_.getValue) match
        case Some(Notifications.Info.id) => Right(Notifications.Info)
        case Some(Notifications.Warning.id) => Right(Notifications.Warning)
        case Some(Notifications.Error.id) => Right(Notifications.Error)
        case Some(other) => Left(Error("Invalid level value: " + other))
        case _ => Right(Notifications.Info)
    }

  def getSubject(doc: ETLRecord, info: Info): TELM[String] =
    Task {
      BsonETL.getString(doc, info.subjectField).map(_.getValue) match
        case Some(s) => Right(s)
        case _ =>
          Left(Error("Missing subject field: " + info.subjectField))
    }

  def getMessage(doc: ETLRecord, info: Info): TELM[String] =
    Task {
      BsonETL.getString(doc, info.messageField).map(_.getValue) match
        case Some(s) => Right(s)
        case _ =>
          Left(Error("Missing message field: " + info.messageField))
    }

  def runRequest(source: Notifications.Source, r: Request): TELMU =
    runRequest(source, r, r.names)

  def runRequest(source: Notifications.Source, r: Request, remaining: List[String]): TELMU =
    remaining match
      case Nil => TRUnit
      // With one recipient, notify's own result is returned unwrapped.
      case name :: Nil => notify(source, r, name)
      case _ =>
        for
          // With several recipients, all of them are notified in sorted name order even when some
          // fail. Their errors are gathered into one LogMessageList, and the call succeeds only if
          // none failed.
          reply <- Task.sequence(remaining.sorted.map(notify(source, r, _)))
        yield
          val (msgs, _) = reply.separate
          if msgs.nonEmpty then left(LogMessage.LogMessageList(msgs))
          else RUnit

  def notify(source: Notifications.Source, r: Request, name: String): TELMU =
    // An unknown user name gives an error, and no notification is attempted for that name.
    EitherTELM(userDB.getUserByName(name).map(_.toRight(lmError("User " + name + " not found"))))
      .flatMap { user =>
        EitherTELM(Notifications.notify(user, r.level, source, Notifications.SimpleMessage(r.subject, r.message))).map(_ => ())
      }
      .value

  /**
   * Saved as the step's JSON: the notification source plus the record field names to read, all
   * empty by default.
   */
  final case class Info(
    source: String = "",
    toField: String = "",
    levelField: String = "",
    subjectField: String = "",
    messageField: String = ""
  )

  final case class Request(
    names: List[String],
    level: Notifications.Level,
    subject: String,
    message: String
  )

  lazy val eventBus: framework.EventBus =
    Elixir.get[framework.EventBus]

  lazy val userDB: UserDB =
    Elixir.get[UserDB]

  val Levels = List(
    Notifications.Info.id,
    Notifications.Warning.id,
    Notifications.Error.id
  )

  /**
   * Each level id becomes both the label and the JSON string value of a select choice.
   */
  val LevelChoices = Levels.map(s => SelectChoice(s, Json.fromString(s)))
