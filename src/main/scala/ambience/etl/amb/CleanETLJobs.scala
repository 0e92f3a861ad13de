/*
 * Builds an ETL step that cleans the ETLJobs collection through CleanHelper, along with a panel
 * for its retention setting. The step JSON decodes into Info. build turns it into a flow that runs
 * one permission-checked clean pass. buildPanel and savePanel read and write the same Info shape.
 */
package ambience.etl.amb

import ambience.etl._
import ambience.etl.serverui._
import ambience.panel._
import cats.implicits._
import com.alvator.arch.Elixir
import com.alvator.mongodb.MongoDB
import com.alvator.mongodb.RichMongoCollection
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

object CleanETLJobs extends PanelBuilder {
  final case class Info(elapsedDays: Int = 30)

  val stepType = ETLStepType("amb.CleanETLJobs")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decode failure becomes a BuildError via error(step); success partially applies run, which
    // gives the flow.
    step.json.as[Info].bimap(error(step), run(cxt))
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    import PanelItem._

    // Undecodable step JSON falls back to the 30-day default rather than failing the panel.
    val info = step.json.as[Info].toOption getOrElse Info()

    Task {
      Panel(List(integer("elapsedDays", "Keep (Days)", info.elapsedDays)))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))
  }

  // Only the first incoming record triggers a single clean-up pass
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]) =
    for {
      _       <- from take 1
      allowed <- Observable.fromTask(CleanHelper.hasModLifecycle(cxt))
      // When the check returns false, the flow emits nothing and no clean-up runs.
      result  <- if (allowed) Observable.fromTask(clean(cxt, info.elapsedDays)) else Observable.empty[Document]
    } yield result

  def clean(cxt: Builder.Context, elapsedDays: Long) = {
    val cltn = new RichMongoCollection(Elixir.get[MongoDB].database.getCollection("ETLJobs"))
    // Days are clamped to at least 1 and converted to milliseconds, e.g. 30 gives 2,592,000,000
    // and 0 gives 86,400,000.
    CleanHelper.clean(cxt, cltn, "stopped", math.max(1L, elapsedDays) * 24L * 60L * 60L * 1000L)
  }
}
