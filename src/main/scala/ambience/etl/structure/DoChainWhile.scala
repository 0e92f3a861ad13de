/*
 * Defines an ETL step that feeds each incoming record through a named sub-chain again and again
 * while a boolean field in the chain's output stays true, up to a loop cap. build decodes the
 * step's JSON into Info, builds the sub-chain and partially applies run, which hands each record
 * to the recursive runOne. buildPanel and savePanel show and store the same Info fields through an
 * editing panel.
 */
package ambience.etl.structure

import ambience.bson.BsonETL
import ambience.etl.Helpers.getChainChoices
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem.{integer, select, text}
import ambience.etl.{
  BsonFlow,
  BuildError,
  Builder,
  ETLRecord,
  ETLStep,
  ETLStepType
}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonBoolean

object DoChainWhile extends PanelBuilder {
  final case class Info(
      chainName: String = "",
      testField: String = "",
      maxLoops: Int = 1000
  )

  val stepType: ETLStepType = ETLStepType("structure.DoChainWhile")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info] match {
      case Right(info) =>
        cxt.buildChain(info.chainName).map(run(info, _))
      case Left(err) => Left(error(step, err))
    }

  def run(info: Info, chain: BsonFlow)(
      from: Observable[ETLRecord]
  ): Observable[ETLRecord] =
    // Each record starts with its own budget of maxLoops passes.
    from.flatMap(doc => runOne(info, chain, info.maxLoops)(doc))

  def runOne(info: Info, chain: BsonFlow, remainingLoops: Int)(
      doc: ETLRecord
  ): Observable[ETLRecord] = {
    // Only the chain's first output is used; any later outputs are ignored.
    val ret = chain(Observable.now(doc)).firstOptionL.map {
      case Some(out) =>
        // We recursively call ourselves on the merged document, as long as
        // the test field is true
        BsonETL.get(out, info.testField) match {
          case Some(b: BsonBoolean) =>
            // With maxLoops 3 the chain runs at most three times; on the third pass remainingLoops
            // is 1, so the output is emitted even if the field is still true. A maxLoops of zero
            // or less still allows one pass.
            if (b.getValue && remainingLoops > 1)
              runOne(info, chain, remainingLoops - 1)(doc ++ out)
            else Observable.now(out)
          // A missing or non-boolean test field drops the record.
          case _ => Observable.empty
        }
      // No output means that the underlying chain filtered the value out, and
      // therefore we filter it out as well.
      case None => Observable.empty
    }
    Observable.fromTask(ret).flatten
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable step JSON falls back to the Info defaults, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    getChainChoices(cxt.user, cxt.chainSetId).map { chainChoices =>
      Panel(
        List(
          select("chainName", "Chain Name", Json.fromString(info.chainName), chainChoices),
          text("testField", "Test Field", info.testField),
          integer("maxLoops", "Max. Loops", info.maxLoops)
        )
      )
    }
  }

  def savePanel(
      cxt: PanelBuilder.Context,
      step: ETLStep,
      results: Json
  ): Task[Either[String, ETLStep]] =
    Task {
      results
        .as[Info]
        .bimap(_.message, info => step.copy(json = info.asJson))
    }
}
