/*
 * Sends each record through a chain whose name is read from one of the record's string fields,
 * building that chain at run time through the context. Records without the name pass through
 * unchanged. A chain that fails to build logs an error and fails the stream. build decodes the
 * step's JSON into Info and returns run as the flow, while buildPanel and savePanel edit that Info
 * in a one-field panel.
 */
package ambience.etl.structure

import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.LogMessage
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString

import ambience.etl.serverui.PanelItem.*

/* Chain Call */

object ChainCallField extends PanelBuilder:
  case class Info(chainField: String = "")

  val stepType: ETLStepType = ETLStepType("structure.ChainCallField")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step), info => run(cxt)(info))

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.flatMap: doc =>
      // When get yields None, the getOrElse at the end emits the record untouched.
      doc.get[BsonString](info.chainField).map: chainName =>
        cxt.buildChain(chainName.getValue) match
          case Right(flow) =>
            flow(Observable.now(doc))
              .doOnStart(_ => cxt.logT(LogMessage.Info(s"Running ${chainName.getValue}")))

          case Left(err) =>
            val msg = s"Invalid chain: ${chainName.getValue} $err"
            // The error is logged before it is raised, so the message is recorded before the
            // stream fails.
            Observable
              .fromTask(cxt.logT(LogMessage.Error(msg)))
              .flatMap(_ => Observable.raiseError(RuntimeException(msg)))
      .getOrElse(Observable.now(doc))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // Settings that fail to decode fall back to an empty field name, so the panel still opens.
    val info      = step.json.as[Info].toOption.getOrElse(Info())
    val chainName = text("chainField", "Chain Field", info.chainField)
    Task(Panel(List(chainName)))

  def savePanel(
    cxt: PanelBuilder.Context,
    step: ETLStep,
    results: Json
  ): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))
