/*
 * Builds an ETL step that runs a named chain once on a JSON seed record and attaches the chain's
 * output to each record passing through. build decodes the step's JSON into Info and, if the chain
 * builds, partially applies run. buildPanel and savePanel round-trip the same Info through an
 * editor panel whose chain choices are fetched for the user and chain set.
 */
package ambience.etl.structure

import ambience.etl.Helpers.getChainChoices
import ambience.etl._
import ambience.etl.serverui.PanelItem._
import ambience.etl.serverui.PanelBuilder
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson._

object ChainOnStart extends PanelBuilder {
  final case class Info(chainName: String = "", resultName: String = "onStartResult", json: Json = EmptyJsonObject)

  override val stepType: ETLStepType = ETLStepType("structure.ChainOnStart")

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info] match {
      case Right(info) => cxt.buildChain(info.chainName).map(run(info))
      case Left(err)   => Left(error(step, err))
    }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If the stored JSON fails to decode, the panel still opens, showing the Info defaults.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    getChainChoices(cxt.user, cxt.chainSetId).map { chainChoices =>
      val chainName  = select("chainName", "Chain Name", Json.fromString(info.chainName), chainChoices)
      val jsonField  = jsonEditor("json", "JSON", info.json, 20)
      val resultName = text("resultName", "Result Field", info.resultName)
      Panel(items = chainName :: resultName :: jsonField :: Nil)
    }
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  // Runs the chain once on info.json and stores its output in every record under resultName
  def run(info: Info)(flow: BsonFlow)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // memoize runs the chain only once, on the first record, and every later record reuses the
    // cached list; an empty input never runs it.
    val task = flow(Observable.now(ETLRecord(info.json.noSpaces))).toListL.memoize
    from.mapEval { rec =>
      for (docs <- task) yield
        // With an empty resultName, records pass through unchanged, yet the chain has still run.
        if (info.resultName.isEmpty) rec
        else docs match {
          case Nil         => rec
          case head :: Nil => rec.updated(info.resultName -> head)
          case many        => rec.updated(info.resultName -> BsonArray(many))
        }
    }
  }
}
