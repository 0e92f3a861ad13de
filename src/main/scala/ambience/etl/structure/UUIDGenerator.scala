/*
 * Stamps each streamed record with a freshly generated random UUID string in a configured field.
 * The step's JSON decodes into Info, which build hands to run to make the stream transform.
 * buildPanel shows the field in a one-item editor, and savePanel decodes the edited results back
 * into Info and stores its re-encoded JSON on the step.
 */
package ambience.etl.structure

import java.util.UUID

import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString
import io.circe.generic.auto._
import cats.implicits._
import ambience.bson.BsonETL._
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import io.circe._
import io.circe.syntax._
import monix.eval.Task

/**
  * Generates a UUID in each record in a given field.
  */
object UUIDGenerator extends PanelBuilder {

  final case class Info(field: String = "uuid")

  override val stepType: ETLStepType = ETLStepType("structure.UUIDGenerator")

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json.as[Info].bimap(error(step, _), { info =>
      run(info)
    })
  }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json

    // Falling back to Info() lets an undecodable step still open a panel showing "uuid" rather
    // than failing.
    val info = json
      .as[Info]
      .toOption
      .getOrElse(Info())

    Task {
      Panel(
        List(
          PanelItem.text(
            "field",
            "UUID Field",
            info.field
          )
        )
      )
    }
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task {
      results.as[Info].bimap(_.message, { info =>
        val json = info.asJson
        step.copy(json = json)
      })
    }
  }

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Trimming means " id " writes to "id", while a blank or whitespace-only name passes records
    // through unchanged.
    val field = info.field.trim
    if (field.nonEmpty) {
      from.map { doc =>
        // A new UUID is generated per record, not once per stream.
        put(doc, field, BsonString(UUID.randomUUID().toString))
      }
    } else {
      from
    }
  }
}
