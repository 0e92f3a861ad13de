/*
 * Sends each incoming record into one of two named chains according to a boolean field, and
 * supplies the editor panel that configures them. build decodes Info from the step JSON and
 * returns run awaiting its input stream. run routes true records to one chain and false records to
 * the other, and fails the stream on anything else. buildPanel and savePanel read and write the
 * same three Info fields.
 */
package ambience.etl.structure

import ambience.bson.BsonETL._
import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem._
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType, Helpers}
import ambience.panel.Panel.SelectChoice
import cats.implicits._
import com.alvator.arch.LogMessage.Error
import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonBoolean

object ChainIfElse extends PanelBuilder {

  /**
   * Every field has a default, so buildPanel can show an empty form when the step JSON does not
   * decode.
   */
  final case class Info(field: String = "",
                        trueChainName: String = "",
                        falseChainName: String = "")

  val True: BsonBoolean = BsonBoolean(true)
  val False: BsonBoolean = BsonBoolean(false)

  val stepType: ETLStepType = ETLStepType("structure.ChainIfElse")

  val Choices: List[SelectChoice] = List(SelectChoice("true", Json.True), SelectChoice("false", Json.False))

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError; a success yields run with cxt and info applied.
    step.json.as[Info].bimap(error(step), info => run(cxt)(info))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[ambience.panel.Panel] = {
    val info = step.json.as[Info].toOption getOrElse Info()
    Helpers.getChainChoices(cxt.user, cxt.chainSetId).map { chainChoices =>
      val fieldName = text("field", "Boolean Field", info.field)
      val trueChainName = select("trueChainName", "True Chain", Json.fromString(info.trueChainName), chainChoices)
      val falseChainName = select("falseChainName", "False Chain", Json.fromString(info.falseChainName), chainChoices)
      ambience.panel.Panel(List(fieldName, trueChainName, falseChainName))
    }
  }
  
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // The step's JSON is replaced wholesale by the re-encoded Info, which holds only its three
    // fields.
    results.as[Info].bimap(err => err.message, { info =>
      val json = info.asJson
      step.copy(json = json)
    })
  }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Lazy, so each chain is built only when the first record needs it, then reused for later
    // records.
    lazy val trueFlow = buildFlow(cxt, info.trueChainName)
    lazy val falseFlow = buildFlow(cxt, info.falseChainName)

    from.flatMap { doc =>
      getBoolean(doc)(info.field) match {
        // Each record is passed through the chain as its own one-element stream; Monix flatMap
        // concatenates these, keeping input order.
        case Some(True) => trueFlow(Observable.now(doc))
        case Some(False) => falseFlow(Observable.now(doc))
        // A missing field (None) or a non-boolean value fails the whole stream.
        case other => Observable.raiseError(new RuntimeException(
          s"Field ${info.field} contains $other - boolean required"
        ))
      }
    }
  }

  // A missing chain yields a flow that logs the error once and drops all records
  def buildFlow(cxt: Context, chainName: String): BsonFlow = cxt.buildChain(chainName) match {
    case Right(flow) => flow
    case Left(_) => in =>
      // doOnStart runs on each subscription, and run subscribes once per routed record, so this
      // logs once for each such record.
      in.doOnStart(_  => cxt.logT(Error(s"Chain $chainName not found"))).ignoreElements
  }
}
