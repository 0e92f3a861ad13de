package ambience
package etl
package compare
 
// Cats
import cats.syntax.either._
// Ambience
import bson._
import serverui._
import Builder.{Context => BuildContext}
import PanelBuilder.{Context => PanelContext}

import monix.eval.Task
import monix.reactive.Observable
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._

// MongoDB
import org.bson.BsonValue
import org.mongodb.scala.bson.BsonBoolean

// Ambience
import ambience.panel.Panel

/**
  * Base class for ETL steps that compare a BSON value in a record
  * to a fixed value, then store the boolean result of that
  * comparison in the record.
  * 
  */
abstract class ComparisonStep extends PanelBuilder {
 
  import ComparisonStep._

  /**
    * The `ETLStepType` for this `ComparisonStep`
    */
  val stepType: ETLStepType

  /**
    * Performs a comparison between the provided BSON values,
    * returning `true` if the comparison succeeds and `false`
    * otherwise.
    * 
    * @param field the value from a record being tested
    * @param test the value of the test
    * @return `true` if the comparison succeeded
    */
  def compare(field: BsonValue, test: BsonValue): Boolean

  /**
    * A `ComparisonStep` uses a JSON object that conforms to the
    * structure of `ComparisonStep.Info`.
    * 
    * @param cxt the `BuildContext` in which to build
    * @param step the configuration details
    * @return either an error or the built step
    */
  def build(cxt: BuildContext, step: ETLStep): Either[BuildError, BsonFlow] = {  
    // Decoding failures become a BuildError for this step, so a bad configuration stops the build
    // rather than failing later during the run.
    val info = step.json.as[Info].leftMap(err => error(step, err))
    info.map(run)
  }

  /**
    * Does all the real work in running the step after the configuration
    * information has been extracted from the step.
    * 
    * @param info the configuration information
    * @param from the observable stream of `ETLRecord`s
    * @return the result stream
    */
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // A blank result field turns the step off, so records flow through unmodified instead of
    // gaining an empty-named field.
    if (!info.resultField.isEmpty()) {
      // The value is wrapped in an object under "test" so that any JSON value, including a scalar
      // or array, can go through the record conversion and be read back as BSON.
      val test = ETLRecord(Json.obj("test" -> info.value).noSpaces).get[BsonValue]("test")
      // If the test value cannot be read back, no comparison runs and every record passes through
      // unchanged.
      test.map { t =>
        from.map { doc =>
          // A record that lacks the field gets false, not an error, and is still passed on.
          val result = BsonETL.get(doc, info.field).exists { field => compare(field, t) }
          BsonETL.put(doc, info.resultField, BsonBoolean(result))
        } 
      }.getOrElse(from)
    }    
    else from    
  }

  /**
    * A `ComparisonStep` uses a panel with the following 
    * fields:
    *
    * - "field": the name of the field in each record that has the value to test.
    * - "value": the value with which to test (can be any JSON value)
    * - "resultField": the name of the field in which to store the test result 
    * (blank means the records pass through unchanged)
    * 
    * @param cxt the `PanelContext` in which to build
    * @param step the `ETLStep` with the configuration details for the step
    * @return a `Task` that builds the `Panel`
    */
  def buildPanel(cxt: PanelContext, step: ETLStep): Task[Panel] = {
    // Unreadable configuration falls back to the Info defaults, so the panel still opens for
    // editing.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val items = List(
      PanelItem.text("field", "Field", info.field),
      PanelItem.jsonEditor("value", "Value", info.value, 5),
      PanelItem.text("resultField", "Result Field", info.resultField)
    )

    Task(Panel(items))
  }

  /**
    * A `ComparisonStep` stores all the information from
    * a panel as the JSON representing the step's configuration.
    * 
    * @param cxt the `PanelContext` for saving the panel
    * @param step the `ETLStep` in which to save the results
    * @param results the values entered in the `Panel`
    * @return the updated `ETLStep`
    */
  def savePanel(cxt: PanelContext, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // The saved JSON is re-encoded from Info, so any extra panel fields are dropped. Only the
    // decoder's message is kept on failure.
    results.as[Info].leftMap { err => err.message}.map { info => step.copy(json = info.asJson) }
  }
}

/**
  * Companion object for `ComparisonStep` containing the
  * case class used for the step configuration.
  * 
  */
object ComparisonStep {
  /**
    * The configuration information for a `ComparisonStep`
    * 
    * @param field the field from the input record to compare
    * @param value the value to test
    * @param resultField the field to receive the boolean result of the test
    */
  final case class Info(
    field: String = "", value: Json = Json.fromString("test"), resultField: String = "result"
  )
}
