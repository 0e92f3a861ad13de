/*
 * Stamps each record with the owner of the current credentials, in a field named by the step's
 * JSON-decoded Info. build decodes that JSON and returns the partially applied run as the flow,
 * while buildPanel and savePanel round-trip the same Info through a one-field text panel.
 */
package ambience.etl.amb

import ambience.bson.BsonETL
import ambience.etl._
import monix.reactive.Observable
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import cats.implicits._
import ambience.etl.Builder.Context
import org.mongodb.scala.bson.BsonString
import ambience.etl.serverui.PanelBuilder
import monix.eval.Task
import ambience.panel.Panel
import ambience.etl.serverui.PanelItem

object CurrentUser extends PanelBuilder {
  val stepType = ETLStepType("amb.CurrentUser")

  final case class Info(field: String = "user")

  def build(cxt: Context, step: ETLStep): Either[BuildError,BsonFlow] =
    step.json.as[Info]
      .bimap(
        err => error(step, err),
        info => run(cxt)(info)
      )

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Unlike build, which reports a decode failure, this falls back to Info(), so the panel still
    // shows "user".
    val info = step.json.as[Info].toOption.getOrElse(Info())

    Task {
      Panel(
        List(PanelItem.text("field", "Field", info.field))
      )
    }
  }

  /**
   * Decode failures come back as the message string; on success only the step's json is replaced,
   * other fields kept by copy.
   */
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String,ETLStep]] =
    Task(
      results.as[Info]
        .bimap(
          err => err.message,
          info => step.copy(json = info.asJson)
        )
    )

  // Writes the owner of the current credentials into the configured field of every record.
  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.map(doc => BsonETL.put(doc, info.field, BsonString(cxt.credentials.owner)))
}
