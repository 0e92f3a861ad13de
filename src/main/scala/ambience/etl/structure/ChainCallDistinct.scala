package ambience.etl.structure

import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder.Context as PanelContext
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType, Helpers}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.LogMessage
import io.circe.generic.auto.*
import io.circe.syntax.EncoderOps
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable

/**
 * Step to call a sub-chain for each incoming document, merging the sub-chain's output
 * into the parent document.
 */
object ChainCallDistinct extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("structure.ChainCallDistinct")

  /**
   * The info to call the sub-chain is just the name of the chain!
   */
  final case class Info(chainName: String = "")

  /**
   * Builds the step processor for the call.
   */
  override def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Only the JSON shape is checked here; the chain name is resolved in run.
    step.json.as[Info].bimap(error(step, _), info => from => run(cxt)(info)(from))

  /**
   * Combines output from sub-chain with parent document.
   */
  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.flatMap { doc =>
      // The sub-chain is rebuilt for every incoming document. A bad chain name therefore only
      // fails the stream when the first document arrives, not at build time.
      cxt.buildChain(info.chainName) match {
        // Each record the sub-chain emits is merged with the parent and emitted separately. A
        // sub-chain that emits nothing drops the parent, and one that emits several multiplies it.
        case Right(flow) => flow(Observable.now(doc)).map(out => doc ++ out)
        case Left(err)   =>
          val msg = s"Invalid chain: ${info.chainName} $err"
          // log the error before failing the stream
          Observable.fromTask(cxt.logT(LogMessage.Error(msg))).flatMap(_ => Observable.raiseError(RuntimeException(msg)))
      }
    }

  /**
   * Builds a panel to get the chain name of the chain to call
   */
  override def buildPanel(cxt: PanelContext, step: ETLStep): Task[Panel] =
    // Missing or unreadable step JSON falls back to an empty chain name, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Helpers.getChainChoices(cxt.user, cxt.chainSetId).map { chainChoices =>
      val chainName = PanelItem.select(
        id = "chainName",
        label = "Chain Name",
        value = Json.fromString(info.chainName),
        choices = chainChoices
      )

      Panel.apply(List(chainName))
    }

  /**
   * Builds a new step definition after updating the info definition with info from the panel (supplied as json)
   */
  override def savePanel(cxt: PanelContext, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }
}
