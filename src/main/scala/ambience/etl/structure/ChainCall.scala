/*
 * Adds an ETL step that passes its incoming records through another chain, chosen by name, and
 * supplies the editor panel for picking that chain. The step's JSON decodes into Info, and build,
 * buildPanel and savePanel all read or write its one chainName field.
 */
package ambience.etl.structure

import monix.eval.Task
import monix.reactive.Observable
import cats.implicits._
import com.alvator.arch.LogMessage
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import ambience.etl.serverui.{ PanelBuilder, PanelItem }
import ambience.etl.{ BsonFlow, ETLRecord, ETLStep, ETLStepType, BuildError, Builder, Helpers }
import ambience.panel.Panel

object ChainCall extends PanelBuilder {

  final case class Info(chainName: String = "")

  val stepType = ETLStepType("structure.ChainCall")

  def build(cxt: Builder.Context, step: ETLStep): BuildError Either BsonFlow = {
    // A decode failure becomes a BuildError through error(step). The chain itself is looked up
    // only when the returned flow is applied to a stream, not when build is called.
    step.json.as[Info].bimap(
      error(step),
      info => 
        (from: Observable[ETLRecord]) =>
          run(cxt)(info)(from))
  }

  // Runs the named chain over the records; an unknown chain is logged and then fails the stream.
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    cxt.buildChain(info.chainName) match {
      case Right(flow) =>
        flow(from)
      
      case Left(err) =>
        val msg = s"Invalid chain: ${info.chainName} $err"
        Observable.fromTask(cxt.logT(LogMessage.Error(msg))).flatMap { _ =>
          Observable.raiseError(new RuntimeException(msg))
        }
    }
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or undecodable JSON falls back to Info(), so the panel opens with an empty chain
    // name instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    for {
      chainChoices <- Helpers.getChainChoices(cxt.user, cxt.chainSetId)
    } yield {
      val chainName = PanelItem.select("chainName", "Chain Name", Json.fromString(info.chainName), chainChoices)
      Panel(List(chainName))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[String Either ETLStep] = {
    Task {
      // On success the step's JSON is replaced by the re-encoded Info, which keeps only chainName.
      results.as[Info].bimap(
        err => err.message,
        info => step.copy(json = info.asJson))
    }
  }
}
