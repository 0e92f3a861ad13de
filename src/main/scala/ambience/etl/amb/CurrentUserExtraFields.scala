/*
 * Turns a configured step into a record flow that copies the current user's extraFields
 * sub-document into each record. build decodes the step's JSON into Info and runs the flow with
 * it. buildPanel and savePanel move the same Info through a panel with a single text item.
 */
package ambience.etl.amb

import ambience.bson.BsonETL
import ambience.etl.amb.AmbienceCategory.userCollectionT
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.codex.CodexFilter.Eq
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonDocument
import org.mongodb.scala.bson.BsonObjectId

object CurrentUserExtraFields extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("amb.CurrentUserExtraFields")

  final case class Info(field: String = "extraFields")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError through error; otherwise the decoded Info configures
    // run.
    step.json.as[Info].bimap(err => error(step, err), info => run(cxt)(info))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable step JSON falls back to the default Info, so the panel still opens, showing
    // "extraFields".
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(
      Panel(
        List(PanelItem.text("field", "Store As", info.field))
      )
    )
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(err => err.message, info => step.copy(json = info.asJson))
    }

  // Copies the current user's "extraFields" document into each record under info.field.
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mapEval runs the user lookup once per incoming record; nothing is cached between records.
    from.mapEval { doc =>
      for {
        userCltn <- userCollectionT
        optDoc <- userCltn.findOneO(Eq("_id", BsonObjectId(cxt.user.id))).firstOptionL
        result <- Task {
          optDoc.flatMap(_.get[BsonDocument]("extraFields")) match {
            case Some(extraFields) => BsonETL.put(doc, info.field, extraFields)
            // If the user is not found, or has no extraFields document, the record passes through
            // unchanged.
            case None              => doc
          }
        }
      } yield result
    }
}
