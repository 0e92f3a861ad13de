/*
 * Adds a running sum of a numeric field over a sliding time window to each ETL record. build
 * decodes the step's JSON into Info and returns either a decode error or the flow from run.
 * buildPanel and savePanel show and store the same Info as form fields. run keeps one buffer of
 * timestamped values for each built flow, and numeric turns BSON integers, doubles and decimals
 * into Double.
 */
package ambience.etl.structure

import ambience.bson.BsonETL
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.Elixir
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonDecimal128, BsonInt32, BsonInt64, BsonValue}
import org.mongodb.scala.bson.BsonDouble

object SumWindow extends PanelBuilder {
  final case class Info(secs: Int = 10, field: String = "", output: String = "sum")
  final case class Value(ts: Long, v: Double)

  lazy val clock: com.alvator.arch.Clock = Elixir.get[com.alvator.arch.Clock]

  val stepType = ETLStepType("structure.SumWindow")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError through error; on success run is partly applied to
    // give the flow.
    step.json.as[Info].bimap(error(step, _), run)

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep) = {
    val info   = step.json.as[Info].toOption.getOrElse(Info())
    val field  = PanelItem.text("field", "Number field", info.field)
    val window = PanelItem.integer("secs", "Window (secs)", info.secs, editable = false)
    val output = PanelItem.text("output", "Sum Output", info.output)
    Task(Panel(List(field, window, output)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json) = Task {
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  // Writes the sum of the numeric values seen within the last `secs` seconds
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    var buffer = Vector[Value]()
    val offset = info.secs * 1000L
    from.map { in =>
      BsonETL.get(in, info.field).flatMap(numeric).foreach { number =>
        val now  = clock.now
        val drop = now - offset
        // dropWhile stops at the first recent entry, so it relies on values being appended in
        // clock order. With secs=10 the offset is 10000, so at now=25000 entries stamped before
        // 15000 are dropped.
        buffer   = buffer.dropWhile(_.ts < drop) :+ Value(now, number)
      }
      // Records without a numeric field still get the current sum, and the buffer stays as it was.
      BsonETL.put(in, info.output, BsonDouble(buffer.map(_.v).sum))
    }
  }

  def numeric(bv: BsonValue): Option[Double] =
    bv match {
      case n: BsonInt32      => Some(n.getValue.toDouble)
      case n: BsonInt64      => Some(n.getValue.toDouble)
      case n: BsonDouble     => Some(n.getValue)
      case n: BsonDecimal128 => Some(n.getValue.doubleValue)
      case _                 => None
    }
}
