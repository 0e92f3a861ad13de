/*
 * Fills a record field with the "content" string of a document in the "Text-Templates" Codex
 * collection, whose `_id` equals a string read from another field of the record. `build` decodes
 * the step JSON into `Info` and binds it into `run`, which streams each record through `lookup`.
 * `buildPanel` and `savePanel` edit the same two fields through a UI panel. A missing field,
 * template or content is logged against the record rather than written.
 */
package ambience
package etl
package amb

import bson._
import serverui._
import Builder.Context
import PanelBuilder.{ Context => PanelContext }
import panel._
import BsonETL._

import cats.implicits._
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage.Error
import com.alvator.codex.CodexDB
import com.alvator.codex.CodexFilter._
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson._

object LookupTextTemplate extends PanelBuilder {

  case class Info(fromField: String = "", toField: String = "") {
    lazy val target = if (toField.isEmpty) fromField else toField
  }

  lazy val cltnT = Elixir.get[CodexDB].getCodexCollection("Text-Templates")

  val stepType = ETLStepType("amb.LookupTextTemplate")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json
      .as[Info]
      .bimap(err => error(step, err), run(cxt))

  def buildPanel(cxt: PanelContext, step: ETLStep): Task[Panel] = {
    // JSON that does not decode yields an empty panel instead of failing.
    val info      = step.json.as[Info].toOption.getOrElse(Info())
    val fromField = PanelItem.text("fromField", "Lookup Field", info.fromField)
    val toField   = PanelItem.text("toField", "To Field (Optional)", info.toField)

    Task(Panel(List(fromField, toField)))
  }

  def savePanel(cxt: PanelContext, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(
      _.message,
      info => step.copy(json = info.asJson)
    ))

  def run(
    cxt: Context
  )(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // `mapEval` runs one lookup at a time, so output order matches input order.
    from.mapEval(doc => lookup(cxt, info)(doc))

  def lookup(cxt: Context, info: Info)(doc: ETLRecord): Task[ETLRecord] = {
    // A blank target field falls back to the lookup field itself
    val toField = (if (info.toField.trim.isEmpty) info.fromField else info.toField).trim

    get(doc, info.fromField) match {
      // Only string values are looked up. Absent or non-string values fall to the last case.
      case Some(s: BsonString) => {
        cltnT
          .flatMap(coll => coll.findO(Eq("_id", s)).firstOptionL)
          .flatMap(_ match {
            case Some(ttdoc) =>
              ttdoc.get[BsonString]("content") match {
                case Some(value) => Task.now(put(doc, toField, value))
                case None => cxt.logRecord(doc, Error(s"Template ${s} content not found"))
              }
            case None => cxt.logRecord(doc, Error(s"Template ${s} not found"))
          })
      }
      case _ => cxt.logRecord(doc, Error(s"Field ${info.fromField} not found"))
    }
  }
}
