/*
 * Each subclass gives only transform and stepType; build decodes the settings and run applies
 * transform record by record, while the panel methods show and save the same two fields.
 */
package ambience.etl.array.reduce

import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.LogMessage
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonArray, BsonValue}

import scala.jdk.CollectionConverters.*

/**
 * Base of the steps that reduce an array field to one value, written to output (the field when output is not
 * given). When transform gives nothing the record passes unchanged; a missing or non-array field is logged.
 */
abstract class ArrayReduceStepBase extends PanelBuilder:
  case class Info(field: String = "", output: String = "")

  def transform(ba: BsonArray): Option[BsonValue]

  def toList(ba: BsonArray): List[BsonValue] = ba.getValues.asScala.toList

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Merging the step JSON over the encoded defaults lets a step that omits a key still decode; a
    // failure becomes a BuildError.
    Info().asJson.deepMerge(step.json).as[Info].bimap(error(step, _), info => run(cxt)(info))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval { doc =>
      BsonETL.get(doc, info.field) match
        case Some(ba: BsonArray) =>
          // A blank or $-prefixed output falls back to the field, so the array itself is replaced
          // by the result.
          Task.now(transform(ba).fold(doc)(v => BsonETL.put(doc, Util.safeFieldName(info.output).getOrElse(info.field), v)))
        case Some(x) => cxt.logRecord(doc, LogMessage.Debug(s"${info.field} contains $x. An array is expected"))
        case None    => cxt.logRecord(doc, LogMessage.Debug(s"Array field ${info.field} does not exist"))
    }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // No defaults are merged here, so settings that fail to decode show an empty panel.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(PanelItem.text("field", "Field", info.field), PanelItem.text("output", "Output", info.output))))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // The decoding error's message is what the designer gets back.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))
