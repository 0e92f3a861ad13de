/*
 * Runs a cleanup of the MinuteMinder log collection as an ETL step and provides a panel for
 * editing how many days to keep. build decodes the step JSON into Info and returns run as the
 * flow. run uses only the first incoming record, checks CleanHelper.hasModLifecycle, and only if
 * it passes calls clean, which passes a millisecond age on "when.timestamp" to CleanHelper.clean.
 * buildPanel and savePanel read and write the same Info shape.
 */
package ambience.etl.amb

import ambience.etl._
import ambience.etl.Builder.Context
import ambience.etl.serverui._
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import com.alvator.arch.Elixir
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import monix.eval.Task
import monix.reactive.Observable

object CleanMinuteMinder extends PanelBuilder {
  val stepType = ETLStepType("amb.CleanMinuteMinder")

  final case class Info(elapsedDays: Int = 30)

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError through error(step), and success yields the flow
    // run(cxt)(info).
    step.json.as[Info].bimap(error(step)(_), run(cxt))

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord])
  : Observable[ETLRecord] = from
      .take(1)
      .flatMap(_ => Observable.fromTask(CleanHelper.hasModLifecycle(cxt)).flatMap {
        if (_) Observable.fromTask(clean(cxt, info.elapsedDays)).map(result => result)
        else   Observable.empty // skip cleaning when not allowed
      })

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or undecodable step JSON falls back to the 30-day default, so the panel always
    // opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(PanelItem.integer("elapsedDays", "Keep (Days)", info.elapsedDays))))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json)
  : Task[Either[String, ETLStep]] = Task(
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  )

  def clean(cxt: Context, elapsedDays: Long): Task[ETLRecord] = {
    val mongoDB = Elixir.get[MongoDB]
    val cltn = RichMongoCollection(mongoDB.logs.getCollection("MinuteMinder"))
    // Anything below one day is raised to 1, and the product is computed in Long, so 30 days gives
    // 30 × 86,400,000 = 2,592,000,000 ms.
    val milliseconds = math.max(1L, elapsedDays) * 24L * 60L * 60L * 1000L
    CleanHelper.clean(cxt, cltn, "when.timestamp", milliseconds)
  }
}
