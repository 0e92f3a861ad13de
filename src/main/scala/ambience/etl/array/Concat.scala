/*
 * Concatenates two fields of each ETL record into an array written to a third field. The panel
 * methods show and save the three field paths, stored as the step's JSON in Info form. build
 * decodes that JSON and returns run, which maps every record through BsonETL get and put with
 * concat.
 */
package ambience.etl.array

import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.EncoderOps
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonValue}

import scala.jdk.CollectionConverters.ListHasAsScala

object Concat extends PanelBuilder with LoggingHelper2:
  val stepType = ETLStepType("array.Concat")

  case class Info(from1: String = "", from2: String = "", result: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If the step's JSON is missing or doesn't decode, the panel opens with empty paths.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field1 = PanelItem.text("from1", "From #1", info.from1)
    val field2 = PanelItem.text("from2", "From #2", info.from2)
    val output = PanelItem.text("result", "To Array", info.result)
    Task(Panel(List(field1, field2, output)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // A decoding failure becomes the error message; on success the step's JSON is replaced by the
    // re-encoded Info.
    results.as[Info].bimap(
      failure => failure.message,
      info => step.copy(json = info.asJson))
  }

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    from.map { doc =>
      val optValue1 = BsonETL.get(doc, info.from1)
      val optValue2 = BsonETL.get(doc, info.from2)
      BsonETL.put(doc, info.result, concat(optValue1, optValue2))
    }
  }

  def concat(array: Option[BsonValue], value: Option[BsonValue]): BsonArray = {
    // For example, [1, 2] and 3 give [1, 2, 3]. Two missing fields give an empty array, which is
    // still written to the result.
    val result = getAsArray(array) :++ getAsArray(value)
    BsonArray.fromIterable(result)
  }

  // A non-array value counts as a single-element array, a missing one as empty
  def getAsArray(bv: Option[BsonValue]): List[BsonValue] = bv match {
    case Some(array: BsonArray) => array.getValues.asScala.toList
    case Some(other) => List(other)
    case None => Nil
  }

  /**
   * Decoding errors go through error; on success run gets the Info, and the result still needs the
   * stream.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json.as[Info].bimap(
      failure => error(step, failure),
      info => run(info))
  }
