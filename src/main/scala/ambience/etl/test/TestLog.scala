/*
 * Builds a pass-through ETL step that logs when its stream starts, every N records, on error and
 * on completion. build overlays the step's JSON on default settings, decodes them and partially
 * applies run to give the flow; the panel methods map those settings to and from one integer
 * field.
 */
package ambience
package etl
package test

import cats.implicits._
import com.alvator.arch._
import io.circe._
  import io.circe.generic.auto._
  import io.circe.syntax._
import monix._
  import reactive._
  import eval.Task
import panel._
import serverui._

object TestLog extends PanelBuilder with LoggingHelper2 {
  final case class Info(count: Int = 10000)

  val InfoJson = Info().asJson

  val stepType = ETLStepType("test.Log")

  def build(cxt: Builder.Context, step: ETLStep): BuildError Either BsonFlow =
    // Step keys override the defaults, so JSON without "count" decodes with 10000.
    for (json <- Right(InfoJson deepMerge step.json);
         info <- json.as[Info].left.map(error(step, _)))
    yield run(cxt)(info) _

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
      // Undecodable JSON shows the defaults instead of failing.
      val info = step.json.as[Info].fold(_ => Info(), Predef.identity)
      val countField =
        PanelItem.integer(
          id = "count", label = "Records Per Log", value = info.count)
      Task(Panel(List(countField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json):
  Task[String Either ETLStep] =
    Task {
      for (info <- results.as[Info].left.map(_.message))
      yield step.copy(json = info.asJson)
    }

  def run
    (cxt: Builder.Context)
    (info: Info)
    (from: Observable[ETLRecord]):
      Observable[ETLRecord] =
    {
      // Shared by every callback below; each run call gets its own counter.
      var count = 0L

      from.
        doOnStart(_ => cxt.logT(LogMessage.Info("Starting"))).
        // logs progress once every info.count records
        doOnNext { _ =>
          // With count 10000, messages fire at records 10000, 20000 and so on; a count of 0 makes
          // the modulo throw.
          for (_ <- Task{count += 1}; _ <-
               if (count % info.count == 0)
                 cxt.logT(LogMessage.Info(s"In progress with $count records received"))
               else Task.unit)
          yield ()
        }.
        doOnError(ex => cxt.logT(LogMessage.Info(s"Error $ex after $count records received"))).
        doOnComplete(Task.defer(cxt.logT(LogMessage.Info(s"Complete ($count records total)"))))
    }
}
