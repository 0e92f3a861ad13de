/*
 * Publishes each incoming record as an event on the shared EventBus, using settings held in an
 * Info with an event type and a document field. buildPanel shows those two settings as text
 * fields, and savePanel decodes the edited values back into the step's JSON. build decodes the
 * same JSON and wraps each record stream in run. Records without an event type go to cxt.logRecord
 * with a warning.
 */
package ambience.etl.amb

import ambience.bson.BsonETL
import ambience.bson.BsonImplicits.*
import ambience.etl.serverui.PanelBuilder.Context as PBC
import ambience.etl.serverui.PanelItem as PI
import ambience.etl.{Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.framework.EventBus
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage.Warn
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import org.bson.{BsonDocument, BsonString, BsonValue}

object SendToEventBus extends Builder with ambience.etl.serverui.PanelBuilder:
  val stepType: ETLStepType = ETLStepType("amb.SendToEventBus")

  /**
   * Being lazy, the EventBus lookup happens when the first event is sent, not when the object
   * starts.
   */
  lazy val eventBus: EventBus = Elixir.get[EventBus]

  final case class Info(eventType: String = "", documentField: String = "")

  def buildPanel(cxt: PBC, step: ETLStep) =
    // JSON that fails to decode falls back to an empty Info, so the panel shows blank fields.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val items =
      PI.text( "eventType"    , "Event Type"    , info.eventType    ) ::
      PI.text( "documentField", "Document Field", info.documentField) ::
      Nil

    Task(Panel(items))
  end buildPanel

  def savePanel(cxt: PBC, step: ETLStep, results: Json) = Task:
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))

  def build(cxt: CTX, step: ETLStep) =
    // A step whose JSON fails to decode yields error(step) instead of a stream function.
    step.json.as[Info].bimap(
      err => error(step)(err),
      info =>
        from =>
          run(cxt)(info)(from)
    )

  def run(cxt: CTX)(info: Info)(from: DOCS): DOCS =
    from.mapEval(run(cxt, info))

  def run(cxt: CTX, info: Info)(doc: DOC): MDOC =
    // without a configured event type, the record's own elxEventType field is used
    val optEventType =
      if info.eventType.nonEmpty then info.eventType.some
      else BsonETL.get(doc)("elxEventType").flatMap(extractString)

    val content =
      // With documentField set to "payload", a missing or non-document payload sends an empty
      // ETLRecord.
      if info.documentField.isEmpty then doc
      else extractDoc(BsonETL.get(doc)(info.documentField))

    optEventType match
      // The original record, not the sent content, continues downstream.
      case Some(eventType) => Task(eventBus.addEvent(eventType, content)).as(doc)
      case None            => cxt.logRecord(doc, Warn("Missing elxEventType"))
    end match
  end run

  def extractString(bv: BsonValue) = bv match
    // An elxEventType that is not a string counts as missing.
    case bs: BsonString => bs.getValue.some
    case _              => None

  def extractDoc(bv: Option[BsonValue]): ETLRecord = bv match
    case Some(d: BsonDocument) => ETLRecord(d)
    case _                     => ETLRecord()
