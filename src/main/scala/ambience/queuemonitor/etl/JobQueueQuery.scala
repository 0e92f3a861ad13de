/*
 * Defines an ETL step that emits each incoming record once per job whose status is in a configured
 * list. Settings live in the step's JSON as Info: buildPanel shows them, savePanel writes
 * submitted form values back, and build decodes them into the flow that run creates.
 */
package ambience.queuemonitor.etl

import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.serverui.PanelItem
import ambience.etl.ETLRecord
import ambience.etl.ETLStepType
import ambience.etl.{BsonFlow, BuildError, Builder, ETLStep}
import ambience.panel.Panel
import ambience.queuemonitor.JobsManager
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable

/** Queries the job queue for jobs with the selected statuses and appends
  * each matching job document to every incoming record.
  */
object JobQueueQuery extends PanelBuilder with LoggingHelper2 {

  val stepType = ETLStepType("queuemonitor.JobQueueQuery")

  override def error(step: ETLStep)(err: io.circe.DecodingFailure): BuildError = {
    log.error(s"Can't read $stepType")
    BuildError(s"Can't read $stepType", step, err)
  }

  import Panel.CheckboxGroupChoice
  /**
   * Labels equal values, so the default Info selects every status.
   */
  val choices = List(
    CheckboxGroupChoice("Added", "Added"),
    CheckboxGroupChoice("Cancelled", "Cancelled"),
    CheckboxGroupChoice("Completed", "Completed"),
    CheckboxGroupChoice("Deleted", "Deleted"),
    CheckboxGroupChoice("Failed", "Failed"),
    CheckboxGroupChoice("Processing", "Processing"),
    CheckboxGroupChoice("Replied", "Replied"),
    CheckboxGroupChoice("JobTimeout", "JobTimeout"),
    CheckboxGroupChoice("WaitTimeout", "WaitTimeout"),
  )

  final case class Info(
    discardResultsBytes: Boolean = false,
    statuses: List[String] = choices.map(_.value)
  )
  val InfoJson = Info().asJson

  /**
   * A decoding failure becomes a Left holding only its message; otherwise the step's JSON is
   * replaced by the re-encoded settings.
   */
  def savePanel(cxt: Context, step: ETLStep, results: Json) = Task {
    results.as[Info]
      .bimap(
        err => err.message,
        info => step.copy(json = info.asJson)
      )
  }

  def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // Keys in step.json override the defaults, so {"statuses":["Failed"]} yields
    // discardResultsBytes false and statuses List("Failed").
    val json = InfoJson.deepMerge(step.json)
    // Falls back to defaults if decoding fails, unlike build, which returns a BuildError.
    val info = json.as[Info].toOption.getOrElse(Info())
    val statuses = PanelItem.checkboxgroup("statuses", "Statuses", false, info.statuses, choices, 2, false)
    val discardResultsBytes =
      PanelItem.checkbox("discardResultsBytes", "Discard Result Bytes", info.discardResultsBytes)
    Task(Panel(List(statuses, discardResultsBytes)))
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    json.as[Info]
      .bimap(
        err => error(step)(err),
        info => run(cxt)(info) _
      )
  }

  /**
   * Queries the jobs again for every record; a record with no matching jobs produces no output.
   */
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]) =
    from.flatMap(doc =>
      JobsManager.getByStatusesO(info.statuses, info.discardResultsBytes, false)
        .map(doc ++ _)
    )
}
