/*
 * Configures and runs an ETL step that writes the element count of a record's array field into
 * another field. The editor panel is filled from the stored step config, and saving it replaces
 * that config. build decodes the same config and returns a flow that applies run to each record.
 */
package ambience.etl.array

import ambience.bson._
import ambience.etl.Builder.Context
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.{Context => Cxt}
import ambience.panel.Panel
import cats.syntax.either._
import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson._

object ArrayLength extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("array.Length")

  case class Info(field: String = "", output: String = "")
  val InfoJson: Json = Info().asJson

  override def buildPanel(cxt: Cxt, step: ETLStep): Task[Panel] = {
    // Step values override the defaults, so a missing key falls back to an empty string.
    val json: Json = InfoJson deepMerge step.json
    // A config that still fails to decode shows an empty form instead of an error.
    val info = json.as[Info].toOption getOrElse Info()
    val field = PanelItem.text("field", "Array Field", info.field)
    val output = PanelItem.text("output", "Length Field", info.output)
    Task {
      Panel(List(field, output))
    }
  }

  def savePanel(cxt: Cxt, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // A decode failure becomes a Left holding the circe message, and the step is left unchanged.
    results.as[Info].leftMap(_.message).map { info =>
      step.copy(json = info.asJson)
    }
  }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mapEval handles records one at a time, in their input order.
    from mapEval run(cxt, info)

  def run(cxt: Context, info: Info): ETLRecord => Task[ETLRecord] = { record =>
    import info._
    ArrayCategory.getArray(cxt, field) { (doc, ba) =>
      // For example, an array of three values stores BsonInt32(3).
      val ln = BsonInt32(ba.getValues.size)
      Task.now(BsonETL.put(doc, output, ln))
    }(record)
  }

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json: Json = InfoJson deepMerge step.json
    // Unlike buildPanel, a bad config here is reported as a BuildError through error(step).
    json.as[Info] leftMap error(step) map { info =>
      (from: Observable[ETLRecord]) => run(cxt)(info)(from)
    }
  }
}
