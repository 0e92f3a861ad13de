/*
 * Stamps the running user's email into every record of the flow, under a field named in the step's
 * JSON. build and run apply it, while buildPanel and savePanel show and store that field name
 * through the same Info JSON.
 */
package ambience.etl.amb

import ambience.bson.BsonETL._
import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.{Panel, PanelItem}
import cats.implicits._
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

/**
  * step writes the email of the current user into every record,
  * under the configured field (default "email").
  */
object CurrentUserEmail extends PanelBuilder {

  override val stepType: ETLStepType = ETLStepType("amb.CurrentUserEmail")

  final case class Info(field: String = "email")

  override def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError through error(step); on success run is partly applied
    // with the context to give the flow.
    step.json.as[Info].bimap(error(step), run(cxt))

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // JSON that does not decode falls back to Info(), so the panel shows "email" instead of
    // failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task {
      Panel(
        List(PanelItem.text("field", "Field", info.field))
      )
    }
  }

  override def savePanel(cxt: PanelBuilder.Context,
                         step: ETLStep,
                         results: Json): Task[Either[String, ETLStep]] = Task {
    // A decode failure returns its message as Left; otherwise the step's JSON is replaced by the
    // re-encoded Info.
    results
      .as[Info]
      .bimap(
        _.message,
        info => step.copy(json = info.asJson)
      )
  }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    from.map { doc =>
      doc.put(info.field, BsonString(cxt.user.email))
    }
  }

}
