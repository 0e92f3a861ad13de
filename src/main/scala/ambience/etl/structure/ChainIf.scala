/*
 * Routes each ETL record whose boolean field equals a configured value through a named chain and
 * passes every other record through unchanged. build decodes the step's JSON into Info and returns
 * a flow backed by run. buildPanel and savePanel turn the same Info into an editing panel and
 * back.
 */
package ambience.etl.structure

import cats.implicits._
import org.mongodb.scala.bson.BsonBoolean
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive._
import com.alvator.arch._
import ambience.panel.Panel
import ambience.bson.BsonETL
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}

/**
 * ChainIf sends a record through a chain if a boolean field matches a value,
 * otherwise the record passes through unchanged.
 *
 * [field: String, callIf: Boolean, chainName: String]
 */
object ChainIf extends PanelBuilder {

  final case class Info(
    field:     String  = "",
    callIf:    Boolean = true,
    chainName: String  = "",
  )
  val stepType: ETLStepType = ETLStepType("structure.ChainIf")

  def build(cxt: Builder.Context, step: ETLStep): BuildError Either BsonFlow =
    // A JSON decoding failure becomes a BuildError through error(step); a successful decode yields
    // the flow function.
    step.json.as[Info].bimap({ err => error(step)(err) },              { info =>
    (from:  Observable[ETLRecord]) => run(cxt)(info)(from)              })

  val Choices: List[Panel.SelectChoice] = List(
    Panel.SelectChoice("true",  Json.True),
    Panel.SelectChoice("false", Json.False),
  )

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // JSON that does not decode falls back to the Info defaults, so the panel still opens.
    val info = step.json.as[Info].toOption getOrElse Info()
    for { chainChoices <- Helpers.getChainChoices(cxt.user, cxt.chainSetId) } yield {
      val fieldName = PanelItem.text ("field",     "Boolean Field", info.field)
      val callIf    = PanelItem.select("callIf",    "Call If",       Json.fromBoolean(info.callIf), Choices)
      val chainName = PanelItem.select("chainName", "Chain Name",    Json.fromString(info.chainName), chainChoices)
      Panel(List(fieldName, callIf, chainName))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task.apply {
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Because this is lazy, the chain is looked up only when the first record matches, and at most
    // once per run call.
    lazy val flow = buildFlow(cxt, info.chainName)
    // For example, with callIf=false only records whose field holds false enter the chain.
    val testMatch = Some(BsonBoolean(info.callIf))
    from flatMap { doc =>
      // flatMap merges the chain's output, so each matching record can produce zero, one or
      // several records.
      if (BsonETL.getBoolean(doc, info.field) == testMatch) flow(Observable.now(doc))
      else                                                  Observable.now(doc)
    }
  }

  def buildFlow(cxt: Builder.Context, chainName: String) : BsonFlow =
    cxt.buildChain(chainName) match {
      case Right(flow) => flow
      // If the lookup fails, this flow logs an error when subscribed and drops every matching
      // record instead of passing it through.
      case Left(_) => { (in: Observable[ETLRecord]) =>
        in.doOnStart { _ =>
          cxt.logT(LogMessage.Error(s"Chain $chainName not found"))
        }.ignoreElements
      }
    }
}
