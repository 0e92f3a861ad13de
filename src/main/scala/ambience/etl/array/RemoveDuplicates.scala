/*
 * Removes repeated values from an array field of each ETL record, keeping each value's first
 * occurrence in its original order. The panel methods read and save the step's Info settings as
 * JSON. build decodes those settings into Info and returns a flow that sends every record through
 * run, which puts the trimmed array into the output field.
 */
package ambience.etl.array

import ambience.arch.Arch
import ambience.bson.BsonETL
import ambience.etl._
import ambience.etl.array.ArrayCategory.getArray
import ambience.etl.serverui.PanelItem.text
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelBuilder.Context
import ambience.panel.Panel
import cats.implicits._
import monix.eval.Task
import monix.reactive.Observable
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import org.bson.BsonValue

import scala.jdk.CollectionConverters._
import org.mongodb.scala.bson.BsonArray

import scala.collection.mutable

///////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////// array -> RemoveDuplicates //////

/** Remove duplicate values from an array. */
object RemoveDuplicates extends PanelBuilder {
  val stepType = ETLStepType("array.RemoveDuplicates")

  case class Info(field: String = "", output: String = "")
  val InfoJson = Info().asJson

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // Merging the stored JSON onto the defaults fills in any missing key, and a failed decode
    // still falls back to an empty Info.
    val json = InfoJson.deepMerge(step.json)
    val info = json.as[Info].toOption.getOrElse(Info())
    val field = text("field", "Array Field", info.field)
    val output = text("output", "Output Field", info.output)
    Task(Panel(List(field, output)))
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // A decode failure becomes its message string and leaves the step unchanged.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
      from.mapEval(run(cxt, info))

  def run(cxt: Builder.Context, info: Info): ETLRecord => Task[ETLRecord] = doc =>
    // When Arch.opts yields nothing for output, the result overwrites the source field.
    getArray(cxt, info.field)((d, ba) =>
      Task.now(BsonETL.put(d, Arch.opts(info.output).getOrElse(info.field), removeDuplicates(ba))))(doc)

  /** Remove duplicates from the array, but keep the order. */
  def removeDuplicates(ba: BsonArray): BsonArray = {
    // Values are compared with BsonValue equality, so [1, 2, 1, 3] becomes [1, 2, 3].
    val seen = mutable.HashSet[BsonValue]()
    BsonArray.fromIterable(ba.getValues.asScala.flatMap { value =>
      if (seen.contains(value)) None else { seen += value; Some(value) }
    })
  }

  def build(cxt: Builder.Context, step: ETLStep): BuildError Either BsonFlow =
    // Unlike buildPanel, a decode error here is reported through error(step) instead of being
    // replaced by defaults.
    InfoJson.deepMerge(step.json).as[Info].bimap(error(step), run(cxt))
}
