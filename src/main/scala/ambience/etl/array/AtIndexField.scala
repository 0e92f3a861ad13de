/*
 * Defines an ETL step that copies one element of a record's array field into an output field,
 * choosing the element by an integer held in another field. It also defines the settings panel:
 * buildPanel shows the saved Info as three text items, and savePanel decodes submitted JSON back
 * into Info. build decodes the step's JSON and wires run into the record stream.
 */
package ambience.etl.array

import ambience.bson.BsonETL.*
import ambience.etl.*
import ambience.etl.Builder.Context
import ambience.etl.serverui.{given, *}
import ambience.panel.Panel
import ambience.etl.serverui.PanelBuilder.Context as PanelContext
import cats.implicits.*
import com.alvator.arch.LogMessage
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonInt32, BsonValue}
import scala.jdk.CollectionConverters.*

object AtIndexField extends PanelBuilder:
  val stepType: ETLStepType = ETLStepType("array.AtIndexField")

  case class Info(field: String = "", indexField: String = "", output: String = "")

  override def buildPanel(cxt: PanelContext, step: ETLStep): Task[Panel] =
    // Missing or undecodable settings fall back to empty strings, so the panel still opens.
    val info   = step.json.as[Info].toOption.getOrElse(Info())
    val field  = PanelItem.text("field", "Input Field", info.field)
    val index  = PanelItem.text("indexField", "Index Field (0-based)", info.indexField)
    val output = PanelItem.text("output", "Output Field", info.output)

    Task(Panel(List(field, index, output)))

  def savePanel(cxt: PanelContext, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // If the output name is not usable, the element overwrites the input field itself.
    val outField = Util.safeFieldName(info.output).getOrElse(info.field)

    from.mapEval(doc => ArrayCategory.getArray(cxt, info.field) { (doc, ba) =>
      doc.get[BsonInt32](info.indexField) match
        case Some(bv) =>
          // lift yields None for a negative or too-large index, such as 3 on a three-element
          // array.
          def putDoc(value: BsonValue) = put(doc, outField, value)
          // an index outside the array leaves the record unchanged
          Task.now(ba.getValues().asScala.lift(bv.getValue()).map(putDoc) getOrElse doc)

        // Records without the index field are passed to logRecord instead of being changed.
        case None => cxt.logRecord(doc, LogMessage.Debug(s"Key field ${info.indexField} not found"))
    }(doc))

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError for this step instead of a flow.
    step.json.as[Info].bimap(error(step, _), info => run(cxt)(info))
