/*
 * Deletes old entries from the audit log as an ETL step. build decodes the step's JSON settings
 * and plugs run into the flow, while buildPanel and savePanel show and store the retention
 * setting. run waits for the first incoming record and checks CleanHelper.hasModLifecycle, then
 * calls clean once and emits its single result or nothing.
 */
package ambience.etl.amb

import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder.Context as PBContext
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits.given
import com.alvator.arch.Elixir
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.Json
import io.circe.generic.auto.given
import io.circe.syntax.given
import monix.eval.Task
import monix.reactive.Observable

object CleanAuditLog extends PanelBuilder:
  val stepType = ETLStepType("amb.CleanAuditLog")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure goes through error(step) into a BuildError; on success, run is partly
    // applied with the context and the decoded Info.
    step.json.as[Info].bimap(error(step), run(cxt))

  def buildPanel(cxt: PBContext, step: ETLStep): Task[Panel] =
    // Settings that fail to decode show the 30-day default instead of failing the panel.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task:
      Panel(
        List(PanelItem.integer("elapsedDays", "Keep (Days)", info.elapsedDays))
      )

  def savePanel(
      cxt: PBContext,
      step: ETLStep,
      results: Json
  ): Task[Either[String, ETLStep]] = Task:
    results
      .as[Info]
      .bimap(err => err.message, info => step.copy(json = info.asJson))

  final case class Info(elapsedDays: Int = 30)

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    for
      // take(1) runs the cleanup at most once per flow, and not at all on empty input; the
      // incoming record itself is discarded.
      _       <- from.take(1)
      allowed <- Observable.fromTask(CleanHelper.hasModLifecycle(cxt))
      result <-
        if allowed then Observable.fromTask(clean(cxt, info.elapsedDays))
        else Observable.empty
    yield result

  /**
   * Taking Long matters for the millisecond product: 30 days gives 2,592,000,000 ms, past Int's
   * maximum.
   */
  def clean(
      cxt: Context,
      elapsedDays: Long
  ): Task[ETLRecord] =
    val mongoDB = Elixir.get[MongoDB]
    val cltn    = RichMongoCollection(mongoDB.logs.getCollection("LogAudit"))
    // keep at least one day; the age limit is passed in milliseconds
    CleanHelper.clean(
      cxt,
      cltn,
      "when.timestamp",
      math.max(1, elapsedDays) * 24L * 60L * 60L * 1000L
    )
