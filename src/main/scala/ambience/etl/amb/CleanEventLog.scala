/*
 * Configures and runs an ETL step that deletes old entries from the LogEvents collection; the
 * step's JSON decodes into Info, which the panel methods edit and store, and build turns into a
 * flow that runs clean once.
 */
package ambience
package etl
package amb

import serverui.PanelBuilder
import serverui.PanelItem

import cats.implicits._
import com.alvator.arch.Elixir
import com.alvator.mongodb.MongoDB
import com.alvator.mongodb.RichMongoCollection
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import panel._

object CleanEventLog extends PanelBuilder {

  val stepType = ETLStepType("amb.CleanEventLog")

  final case class Info(elapsedDays: Int = 30)

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decode failure becomes a BuildError; on success run is partially applied to the context
    // and Info.
    step.json.as[Info].bimap(error(step, _), run(cxt) _)
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable JSON falls back to the 30-day default.
    val info = step.json.as[Info].toOption getOrElse Info()
    Task {
      Panel(List(
        PanelItem.integer("elapsedDays", "Keep (Days)", info.elapsedDays)
      ))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json)
      : Task[Either[String, ETLStep]] = Task {
    // Stores re-encoded Info, so missing fields take their default.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  // Cleans once per run, and only when the lifecycle module is available
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    for {
      // An empty upstream emits nothing and never cleans.
      _ <- from take 1
      allowed <- Observable fromTask CleanHelper.hasModLifecycle(cxt)
      result <- if (allowed) Observable.fromTask(clean(cxt, info.elapsedDays)) else Observable.empty
    } yield result
  }

  // Keeps at least one day of events; the age is passed on in milliseconds
  def clean(cxt: Builder.Context, elapsedDays: Long): Task[ETLRecord] = {
    val mongoDB = Elixir.get[MongoDB]
    val cltn = new RichMongoCollection(mongoDB.logs.getCollection("LogEvents"))

    // For example, 30 days gives 2,592,000,000 ms, and 0 days gives 86,400,000 ms.
    CleanHelper.clean(cxt, cltn, "when.timestamp", elapsedDays.max(1L) * 24L * 60L * 60L * 1000L)
  }
}
