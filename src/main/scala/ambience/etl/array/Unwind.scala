/*
 * Expands each record whose configured field holds an array into one record per element, with that
 * field replaced by the element. build decodes the step's JSON into Info and partially applies run
 * to get the flow. buildPanel and savePanel pass the same Info through a one-field text panel.
 */
package ambience.etl.array

import ambience.bson.BsonETL
import ambience.etl
import ambience.etl.Builder.Context
import ambience.etl.ETLRecord
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import cats.implicits.*
import ambience.etl.ETLStepType
import ambience.etl.ETLStep
import ambience.etl.BsonFlow
import ambience.etl.BuildError
import ambience.panel.Panel
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable

import scala.jdk.CollectionConverters.ListHasAsScala

/**
  * If value of `arrayField` is a BsonArray, then create multiple docs, one replacing `arrayField` with each of ther items of the array
  */
object Unwind extends PanelBuilder:

  override val stepType: ETLStepType = etl.ETLStepType("array.Unwind")

  final case class Info(arrayField: String = "")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure goes to the left through error(step); on success, run(cxt)(info) is the
    // stream transformer.
    step.json.as[Info].bimap(error(step), run(cxt))

  def run(cxt: Context)(info: Info)(
      from: Observable[ETLRecord]
  ): Observable[ETLRecord] = if info.arrayField.nonEmpty then
    from.flatMap { doc =>
      ArrayCategory.getArrayO(cxt, info.arrayField)((doc, ba) =>
        Observable
          .fromIterable(
            ba.getValues.asScala
              .map(item => BsonETL.put(doc, info.arrayField, item))
          )
      )(doc)
    }
  else from

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // JSON that fails to decode falls back to Info(), so the panel shows an empty field.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val arrayField =
      PanelItem.text(id = "arrayField", label = "Array Field", info.arrayField)
    Task(Panel(List(arrayField)))

  def savePanel(
      cxt: PanelBuilder.Context,
      step: ETLStep,
      results: Json
  ): Task[Either[String, ETLStep]] =
    // A decode failure yields circe's message; on success, the step's json is replaced with the
    // re-encoded Info.
    Task(
      results
        .as[Info]
        .bimap(_.message, info => step.copy(json = info.asJson))
    )
end Unwind
