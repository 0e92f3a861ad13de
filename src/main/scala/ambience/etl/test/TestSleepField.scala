/*
 * Delays each record by a number of seconds read from an Int32 field of that record, and can log
 * before each delay. build merges the step's JSON over the defaults and returns either a decode
 * error or the run stage. The panel methods show and save the same Info as the step's JSON.
 */
package ambience
package etl
package test

import scala.concurrent.duration._

import cats.implicits._
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import com.alvator.bson._
import monix.eval.Task
import monix.reactive._

import com.alvator.arch.{LogMessage, LoggingHelper2}
import ambience.panel.Panel
import serverui.{PanelBuilder, PanelItem}

object TestSleepField extends PanelBuilder with LoggingHelper2 {
  import Builder._

  // Info

  final case class Info(secondsField: String = "", log: Boolean = false)

  val InfoJson = Info().asJson

  // Builder

  val stepType: ETLStepType = ETLStepType("test.SleepField")

  def build(cxt: Context, step: ETLStep): BuildResult = {
    // Step keys override the defaults, so a missing key falls back to an empty field name or no
    // logging.
    val json = InfoJson deepMerge step.json
    json.as[Info].bimap(
      err => error(step, err),
      info => run(cxt)(info)(_)
    )
  }

  // PanelBuilder

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable JSON falls back to the defaults, so the panel still opens.
    val info = step.json.as[Info].toOption getOrElse Info()

    val secondsField = PanelItem.text("secondsField", "Duration Field (Secs)", info.secondsField)
    val logField = PanelItem.checkbox("log", "Log", info.log)

    Task(Panel(secondsField :: logField :: Nil))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[String Either ETLStep] = Task {
    results.as[Info].bimap(
      err => err.message,
      info => step.copy(json = info.asJson)
    )
  }

  // Logic

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval(
      doc =>
        (for {
          secs <- BsonETL.getInt32(doc, info.secondsField)
        } yield {
          // Negative values are clamped, so -5 sleeps zero seconds.
          val duration = 0 max secs.getValue
          val sleep = duration.toLong.seconds

          if(info.log)
            // delayExecution postpones the log task itself, so the message is written only after
            // the sleep, and then the record is returned.
            cxt.logT(LogMessage.Info(s"Sleeping $duration seconds")).delayExecution(sleep) as doc
          else
            Task(doc).delayExecution(sleep)
        }) getOrElse Task.now(doc)
    )
}
