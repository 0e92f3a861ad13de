/*
 * An ETL step that stamps every record with the owner id from the context's credentials, under a
 * field name taken from the step's JSON (default "user"). build decodes that config into Info and
 * returns run's flow, or a build error. buildPanel and savePanel move the same Info between the
 * step JSON and a one-field text panel.
 */
package ambience
package etl
package amb

import ambience.bson.BsonETL._
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.syntax.either._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import _root_.monix.eval.Task
import _root_.monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

object CurrentUserId extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("amb.CurrentUserId")

  final case class Info(
      field: String = "user",
  )

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info] match {
      case Left(err) =>
        Left(error(step, err))

      case Right(info) =>
        // run is partially applied here; the resulting flow receives the record stream later.
        Right(run(cxt)(info))
    }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable step JSON falls back to defaults, so the panel still opens showing "user".
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task {
      Panel(
        List(
          PanelItem.text("field", "Field", info.field),
        ),
      )
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results
      .as[Info]
      .leftMap(_.message)
      .map { info =>
        // Only the json is replaced; the step's other fields carry over unchanged.
        step.copy(json = info.asJson)
      }
  }

  // Writes the owner id of the current credentials into the configured field of each record.
  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.map(_.put(info.field, BsonString(cxt.credentials.ownerId)))
}
