/*
 * Base class for ETL steps configured only by a message string. Building decodes the step JSON
 * into Info and hands it to the subclass's run. The panel methods display and save that same
 * field.
 */
package ambience
package etl
package test

import cats.implicits._
import com.alvator.mongodb.BsonUtils
import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem.text
import ambience.etl.test.AbstractTestMessage.{Info, InfoJson}
import ambience.panel.Panel
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonValue

abstract class AbstractTestMessage extends PanelBuilder {

  val stepType: ETLStepType

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord]

  /**
   * Step JSON is merged over the default, so a step without "message" still decodes with an empty
   * string. Decode failures become a BuildError, and run is partially applied into a flow.
   */
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    (InfoJson deepMerge step.json)
      .as[Info]
      .bimap(
        err => error(step)(err),
        info => run(cxt)(info) _
      )

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable JSON falls back to an empty message instead of failing the panel.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val message = text("message", "Message", info.message)
    Task {
      Panel(List(message))
    }
  }

  /**
   * On success the step's JSON is replaced by the re-encoded Info, so it holds only "message". A
   * decode error's message is returned as Left.
   */
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results
        .as[Info]
        .bimap(
          _.message,
          info => step.copy(json = info.asJson)
        )
    }

  def lookup(doc: ETLRecord): String => Option[String] =
    s => doc.get[BsonValue](s).map(BsonUtils.asString)
}

object AbstractTestMessage {

  final case class Info(message: String = "")

  val InfoJson: Json = Info().asJson
}
