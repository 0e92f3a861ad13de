/*
 * Defines an ETL step that sends each incoming record through several named chains and merges
 * their outputs. `build` decodes the step's JSON into `Info`, resolves each chain name through the
 * context and returns the combined flow from `run`. `buildPanel` and `savePanel` let the chain
 * list be edited as a repeatable select field and decoded back into the step's JSON.
 */
package ambience.etl.structure

import ambience.etl.{BuildError, Helpers}
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage
import ambience.etl.{BsonFlow, ETLRecord, ETLStep, ETLStepType}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

object ChainConcat extends PanelBuilder {

  val stepType: ETLStepType = ETLStepType("structure.ChainConcat")

  final case class Info(chains: List[ChainName] = Nil)
  final case class ChainName(value: String)

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
      step.json.as[Info] match {
        case Right(info) =>
          // A chain that fails to build fails the whole step with that chain's build error.
          info.chains.traverse { ch =>
            cxt.buildChain(ch.value)
          } match {
            case Left(buildErr) =>
              Left(buildErr)
            case Right(chains) =>
              // With no chains configured, the step passes records through
              // unchanged.
              if (chains.isEmpty)
                Right(Predef.identity)
              else
                Right(ChainConcat.run(cxt, chains))
          }
        case Left(err) =>
          // A step whose JSON does not decode as `Info` fails to build.
          Left(error(step, err))
      }
    }

  // Every incoming record is fed through each chain and all their outputs are emitted.
  def run(cxt: Context, chains: List[BsonFlow]): BsonFlow = { from =>
    // Monix `flatMap` concatenates, so for records A and B with two chains the order is A through
    // chain 1, A through chain 2, then B.
    from.flatMap { (doc: Document) =>

        for {
          // The debug message is logged once per record, before any chain runs.
          _ <- Observable.fromTask(cxt.logT(LogMessage.Debug(s"Concatenating ${chains.length} chains")))
          ret <- Observable.fromIterable(chains).flatMap { ch =>
            // Each chain gets its own one-element stream wrapping the same document.
            ch(Observable(ETLRecord(doc)))
          }
        } yield ret

    }
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable step JSON falls back to an empty list, so the panel still renders.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Helpers.getChainChoices(cxt.user, cxt.chainSetId).map { chainChoices =>
      val chainName = PanelItem.select("value", "Chain Name", Json.fromString(""), chainChoices)
      val blank = Panel(List(chainName))
      // Each existing chain fills one repeated row of the blank select panel.
      val multiPanel = PanelItem.multi("chains", "", blank, info.chains.map(_.asJson))
      Panel(List(multiPanel))
    }
  }

  def savePanel(
    cxt: PanelBuilder.Context,
    step: ETLStep,
    results: Json
  ): Task[Either[String, ETLStep]] = Task {
    // A decoding failure becomes its message, and a success replaces only the step's JSON.
    results.as[Info].bimap(_.message, { info =>
      step.copy(json = info.asJson)
    })
  }
}
