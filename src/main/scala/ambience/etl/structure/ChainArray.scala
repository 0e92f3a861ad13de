/*
 * Runs a named ETL chain as a nested step inside another flow. build decodes Info from the step
 * JSON, builds the chain through the context, and passes both to run. run feeds each incoming
 * record through the chain and stores the chain's output records as a BSON array on that record.
 * buildPanel and savePanel convert between Info and the editor panel's fields.
 */
package ambience.etl.structure

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.Helpers.getChainChoices
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

object ChainArray extends PanelBuilder {
  final case class Info(chainName: String = "", arrayName: String = "result")

  val stepType = ETLStepType("structure.ChainArray")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = step.json
    json.as[Info] match {
      case Right(info) =>
        for {
          // If the chain fails to build, the whole step becomes a Left and run is never reached.
          flow <- cxt.buildChain(info.chainName)
        } yield run(cxt, info)(flow)
      case Left(err)          => Left(error(step, err))
    }
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Step JSON that cannot be decoded falls back to the Info defaults instead of failing the
    // panel.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    getChainChoices(cxt.user, cxt.chainSetId).map { chainChoices =>
      val chainName = PanelItem.select("chainName", "Chain Name", Json.fromString(info.chainName), chainChoices)
      val arrayName = PanelItem.text("arrayName", "Array Field", info.arrayName)

      Panel(List(chainName, arrayName))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(
      err =>  err.message,
      info => step.copy(json = info.asJson))
  }

  def run(cxt: Context, info: Info)(flow: BsonFlow)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    if (info.arrayName.nonEmpty)
      from.mapEval { doc =>
        // Each record goes through the chain on its own. Three output records give a three-element
        // array, and none give an empty array.
        flow(Observable.now(doc)).toListL.map { values =>
          val array = BsonArray.fromIterable(values.map(_.toBsonDocument))
          BsonETL.put(doc, info.arrayName, array)
        }
        // On failure, store an empty array and the error message in the record
        .onErrorRecoverWith { case x: Throwable =>
          val doc2 = BsonETL.put(doc, info.arrayName, BsonArray.fromIterable(List()))
          val doc3 = doc2.updated("error" -> BsonString(exceptionString(x)))
          cxt.logRecord(doc3, LogMessage.ErrorEx(String.valueOf(x), x))
        }
      }
    else
      cxt.logStart(from, LogMessage.Debug("Missing array field")).mapEval { doc =>
        // With no array field, the chain's outputs are drained and dropped, and the input record
        // passes on unchanged.
        flow(Observable.now(doc)).toListL.map(_ => doc)
      }
  }

  /**
   * getMessage can be null, so String.valueOf supplies the fallback.
   */
  def exceptionString(t: Throwable): String = Option(t.getMessage).getOrElse(String.valueOf(t))
}
