/*
 * Base for ETL steps that rewrite one array field in each record. Subclasses supply transform.
 * This class edits the field name in a panel, stores it as the step's JSON and builds the record
 * stream. buildPanel and savePanel handle Info through the panel, and build decodes it and passes
 * it to run.
 */
package ambience.etl.array

import monix.eval.Task
import monix.reactive.Observable
import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep}
import org.mongodb.scala.bson.BsonArray
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import cats.implicits.*
import ambience.panel.Panel
import com.alvator.arch.LoggingHelper2

// Arrays
// ===============================================================================================

abstract class ArrayStepBase extends PanelBuilder with LoggingHelper2
{
  case class Info(field: String = "")

  // None leaves the record unchanged
  def transform(ba: BsonArray): Option[BsonArray]

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
  {
    // Missing or malformed step JSON falls back to an empty field, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("field", "Field", info.field)
    Task {
      Panel(List(field))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure becomes Left with circe's message; on success the step's json is replaced
      // by the re-encoded Info.
      results.as[Info].bimap(
        err => err.message,
        info => step.copy(json = info.asJson))
    }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
  {
    from.mapEval(doc =>
    {
      ArrayCategory.getArray(cxt, info.field)((doc, bv) =>
      {
        // If transform gives None the record passes through unchanged; otherwise the new array is
        // written back under the same field.
        Task.now { transform(bv).map(v => BsonETL.put(doc, info.field, v)).getOrElse(doc) }
      })(doc)
    })
  }

  // --------------------------------------------------------------------------------------------
  
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = 
    // A malformed step configuration fails here when the flow is built, not while records stream.
    step.json.as[Info].bimap(
      err => error(step, err),
      info => run(cxt)(info))
}
