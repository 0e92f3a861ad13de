/*
 * Turns a step's JSON spec into a record stream stage: each incoming record is restructured by the
 * spec, and every result is deep-merged back into that record. Build, explain and the editor panel
 * all decode the same Info from the step's JSON, and saving the panel writes the edited Info back.
 */
package ambience.etl.structure

import ambience.etl.{ETLRecord, BsonFlow, BuildError, ETLStep, ETLStepType, EmptyJsonObject, JsonRestructure}
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import ambience.bson.BsonETL.deepMerge
import cats.implicits._
import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

/** Restructures each record with a JSON spec and deep-merges every resulting
  * document into the original record. */
object AddFields extends PanelBuilder {

  /** @param spec restructuring spec applied to each record */
  final case class Info(spec: Json = EmptyJsonObject)

  val stepType = ETLStepType("structure.AddFields")

  override def explain(step: ETLStep): Task[Option[String]] = {
    // A missing or malformed spec falls back to an empty object, so the explanation is still
    // produced.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task.now(Some(s"Merge with fields from <pre>${info.spec.spaces2}</pre>"))
  }

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a build error; on success run is partially applied, giving a
    // function from input stream to output stream.
    step.json.as[Info].bimap(
      err => error(step, err),
      info => run(info)(_)
    )

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep) = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val spec = PanelItem.jsonEditor(
      "spec",
      "Add Structure",
      info.spec,
      rows = 20,
    )
    Task(Panel(List(spec)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json) = Task {
    for {
      // A decode failure becomes its message string; otherwise only the step's JSON is replaced.
      info <- results.as[Info].leftMap(_.message)
    } yield step.copy(json = info.asJson)
  }

  def run(info: Info)(from: Observable[ETLRecord]) = {
    val logic = JsonRestructure(info.spec)(_)
    from.flatMap { doc =>
      // Each restructured result becomes its own output record, so one input may yield none or
      // several.
      Observable.fromIterator(Task(logic(doc).iterator)).map { extra =>
        deepMerge(doc, extra)
      }
    }
  }
}
