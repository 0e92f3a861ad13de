/*
 * Defines an ETL step that writes into each record how many records passed within a recent time
 * window, plus panel hooks to edit its settings. build decodes the step's JSON into Info and
 * returns run as the flow; buildPanel and savePanel show and store that same Info.
 */
package ambience
package etl
package structure

import bson._
import serverui._

import cats.implicits._
import com.alvator.arch.Elixir
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonInt32

object CountWindow extends PanelBuilder {
  final case class Info(secs: Int = 10, output: String = "count")

  lazy val clock = Elixir.get[com.alvator.arch.Clock]

  val stepType = ETLStepType("structure.CountWindow")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step), info => run(info))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[ambience.panel.Panel] = {
    // Falls back to defaults so the panel still opens when the stored JSON does not decode.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val interval = PanelItem.integer("secs", "Window (secs)", info.secs, false)
    val count = PanelItem.text("output", "Count Output", info.output)

    Task(panel.Panel(List(interval, count)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: io.circe.Json): Task[Either[String, ETLStep]] = {
    Task {
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }
  }

  // Writes to each record the number of records seen within the last `secs` seconds
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Timestamps of recent records, shared by every element of this run's stream.
    var buffer = Vector[Long]()
    val offset = info.secs * 1000L
    from map { in =>
      val now = clock.now
      val drop = now - offset
      // Since dropWhile stops at the first kept entry, with secs=10 and now=25000, entries 14000
      // and 16000 become 16000 and 25000, giving a count of 2.
      buffer = buffer.dropWhile(_ < drop) :+ now
      BsonETL.put(in, info.output, BsonInt32(buffer.length))
    }
  }
}
