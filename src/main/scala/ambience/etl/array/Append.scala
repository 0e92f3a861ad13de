/*
 * Adds one field's value to the end of an array field in each record. The panel methods read and
 * write the step's JSON as Info. build decodes that same JSON into a flow that passes records one
 * by one to the per-record run.
 */
package ambience.etl.array

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonValue}

import scala.jdk.CollectionConverters._

/**
  * Appends a field's value to an array, creating the array if it does not exist yet.
  * The value is added as a single element, so an array value gives an array of arrays.
  */
object Append extends PanelBuilder with LoggingHelper2 {

  val stepType = ETLStepType("array.Append")

  case class Info(field: String = "", array: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Unreadable or missing settings fall back to empty names, so the panel still opens.
    val info =  step.json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("field", "From Field", info.field)
    val output = PanelItem.text("array", "To Array", info.array)
    Task(Panel(List(field, output)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // A decoding failure becomes its message on the Left; on success only the step's json is
    // replaced.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mapEval waits for each record's Task before taking the next, so output keeps input order.
    from.mapEval(doc => run(cxt, info)(doc))

  def run(cxt: Context, info: Info)(doc: ETLRecord): Task[ETLRecord] =
    BsonETL.get(doc, info.field) match {
      case Some(value) =>
        BsonETL.get(doc,info.array) match {
          case Some(array: BsonArray) =>
            Task.now(BsonETL.put(doc, info.array, appendToArray(array, value)))

          // A non-array at the target is not overwritten; the result is whatever cxt.logRecord
          // yields.
          case Some(x) =>
            cxt.logRecord(doc, LogMessage.Debug(s"Expected an array ${info.array}, got $x"))

          case None =>
            // With no target yet, a value of 5 becomes the new array [5].
            Task.now(BsonETL.put(doc, info.array, BsonArray.fromIterable(List(value))))
        }

      case None =>
        cxt.logRecord(doc, LogMessage.Debug(s"No field found: ${info.field}"))
    }

  def appendToArray(array: BsonArray, value: BsonValue): BsonArray =
    // [1,2] with 3 gives a new BsonArray [1,2,3].
    BsonArray.fromIterable(array.getValues.asScala :+ value)

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Settings that fail to decode fail the build here, not later at run time.
    step.json.as[Info].bimap(error(step), info => from => run(cxt)(info)(from))
}
