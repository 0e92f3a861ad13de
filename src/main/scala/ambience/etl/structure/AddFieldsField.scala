/*
 * Reads a named field of each record that holds one or more restructuring specifications, converts
 * each to JSON, applies JsonRestructure to the record and merges every resulting entry back into
 * that record. The one setting, the field name in Info, is decoded from the step JSON by build.
 * buildPanel and savePanel edit that name through a single text item. Records whose field is
 * missing, of the wrong type or not convertible go to the context's debug log instead.
 */
package ambience
package etl
package structure

import cats.implicits.*
import io.circe.*
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.bson.*
import scala.jdk.CollectionConverters.*

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import com.alvator.arch.LogMessage

/**
 * ETL Step that looks at a field of documents with a specification of fields to add.
 * The specification is either in the form of an array of [[JsonRestructure specifications]],
 * or a single such specification.  The added entries are merged into the document.
 */
object AddFieldsField extends PanelBuilder:
  final case class Info
  (
    specField: String = ""
  )

  val stepType: ETLStepType = ETLStepType("structure.AddFieldsField")

  /**
   * A decoding failure becomes a BuildError through error(step); a successful decode yields the
   * flow by partly applying run.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info]
      .bimap(error(step), run(cxt))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // Undecodable step JSON falls back to an empty field name so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val specField = PanelItem.text("specField", "Structure Field", info.specField)
    Task:
      Panel(
        List(specField)
      )
  end buildPanel
  
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task:
      results.as[Info].bimap(_.message, info =>
        step.copy(json = info.asJson))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = from.flatMap: doc =>
    BsonETL.get(doc, info.specField) match
      case Some(struct: BsonDocument) =>
        BsonToJson(struct) match
          case Some(json) =>
            val logic: ETLRecord => JsonRestructure.Logic = JsonRestructure(json)
            // One output per entry the logic yields, so an empty result drops the record and
            // several entries multiply it.
            Observable.fromIterator(Task(logic(doc).iterator)).map(doc ++ _)

          case None =>
            Observable.fromTask(cxt.logRecord(doc, LogMessage.Debug(s"Structure cannot be converted to json: $struct")))

      case Some(structs: BsonArray) =>
        // Non-document elements of the array are skipped silently.
        val structsList = structs.getValues.asScala.toList.flatMap: e =>
          if e.isDocument then Some(e.asDocument) else None
        Observable.fromIterable(structsList).flatMap: struct =>
          BsonToJson(struct) match
            case Some(json) =>
              val logic: ETLRecord => JsonRestructure.Logic = JsonRestructure(json)
              // Unlike the single-specification case, array results use deepMerge, and each
              // specification emits its own records.
              Observable.fromIterator(Task(logic(doc).iterator)).map(BsonETL.deepMerge(doc, _))

            case None =>
              Observable.fromTask(cxt.logRecord
              (
                doc,
                LogMessage.Debug(s"Structure in array cannot be converted to json: $struct")
              ))

      case Some(other) =>
        Observable.fromTask(cxt.logRecord(doc, LogMessage.Debug(s"Expected structure in ${info.specField}, got $other")))

      case None =>
        Observable.fromTask(cxt.logRecord(doc, LogMessage.Debug(s"No field ${info.specField}")))
      
  end run
end AddFieldsField
