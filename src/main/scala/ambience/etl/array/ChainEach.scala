/*
 * Defines an ETL step that sends the elements of one array field of each record through a named
 * chain. build and buildPanel both merge the step's JSON over a default Info, so missing keys read
 * as empty strings. build then looks up the chain and partially applies run to get the flow. The
 * panel methods let a user edit both settings, and savePanel stores them as the step's JSON.
 */
package ambience.etl.array

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl._
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonArray, BsonDocument, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

object ChainEach
  extends PanelBuilder
    with LoggingHelper2 {
  import scala.jdk.CollectionConverters._

  final case class Info(arrayField: String = "", chainName: String = "")

  val InfoJson: Json = Info().asJson

  val stepType: ETLStepType = ETLStepType("array.ChainEach")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {

    // Keys in step.json override the defaults.
    val json = InfoJson.deepMerge(step.json)
    json.as[Info] match {
      case Right(info) =>

        // A chain lookup failure is returned as this step's build error.
        cxt.buildChain(info.chainName).map { chain =>
          run(info, chain) _
        }

      case Left(err)   =>
        Left(error(step, err))
    }
  }

  // Each element of the array field is passed through the chain as its own document;
  // records without such an array pass through unchanged.
  def run(info: Info, chain: BsonFlow)
    (from: Observable[ETLRecord]): Observable[ETLRecord] = {

    // With no array field configured, the step passes every record through untouched.
    if (info.arrayField.nonEmpty) {
      from.flatMap { doc =>
        BsonETL.get(doc, info.arrayField) match {
          case Some(a: BsonArray) =>
            // The source record itself is not emitted; only the chain's output replaces it.
            chain(Observable.fromIterable(a.getValues.asScala.map(toDoc)))

          case _ =>
            Observable.now(doc)
        }
      }
    } else {
      from
    }
  }

  def toDoc(value: BsonValue): Document = {
    value match {
      case b: BsonDocument => Document(b)
      // Non-document elements are wrapped, so an element 5 becomes {value: 5}.
      case _               => Document("value" -> value)
    }
  }

  def buildPanel(
    cxt: PanelBuilder.Context,
    step: ETLStep): Task[Panel] = {

    import cxt._

    val json    = InfoJson.deepMerge(step.json)
    // Undecodable JSON falls back to defaults so the panel still opens.
    val info    = json.as[Info].toOption.getOrElse(Info())

    Helpers.getChainChoices(user, chainSetId).map { chainChoices =>
      val arrayField = PanelItem.text("arrayField", "Array Field", info.arrayField)
      val chainName  = PanelItem.select(
        "chainName", "Chain Name", Json.fromString(info.chainName), chainChoices)

      Panel(List(arrayField, chainName))
    }
  }

  def savePanel(
    cxt: PanelBuilder.Context,
    step: ETLStep,
    results: Json): Task[Either[String, ETLStep]] = Task {

    // A decode failure yields the circe message, and success replaces the step's whole JSON.
    results.as[Info].bimap(
      _.message,
      info => step.copy(json = info.asJson)
    )
  }
}
