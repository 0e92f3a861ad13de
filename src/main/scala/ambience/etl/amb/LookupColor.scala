/*
 * Adds a color to each record by looking up one string field's value in a name-to-value table read
 * from the Lookup-Colors collection. build decodes the step's JSON into Info and returns a flow
 * that loads the table before it reads any record, then passes each record through the per-record
 * run. buildPanel and savePanel show and store the same two fields, so a saved step decodes again
 * in build.
 */
package ambience.etl.amb

import ambience.bson.BsonETL
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import com.alvator.arch.Elixir
import com.alvator.codex.{CodexCollection, CodexDB}
import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

object LookupColor extends PanelBuilder {
  /**
   * memoize makes the collection lookup run at most once, and every later run reuses the stored
   * result.
   */
  lazy val colorsCltnT: Task[CodexCollection] = Elixir.get[CodexDB].getCodexCollection("Lookup-Colors").memoize

  case class Info(fromField: String = "", toField: String = "") {
    // Without a toField the color replaces the looked-up field itself
    lazy val target: String = if (toField.isEmpty) fromField else toField
  }

  override val stepType: ETLStepType = ETLStepType("amb.LookupColor")

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json.as[Info]
      .left.map(failure => error(step, failure))
      .map (info => run(cxt)(info)(_))
  }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption getOrElse Info()
    val fromField = PanelItem.text("fromField", "Lookup Field", info.fromField)
    val toField = PanelItem.text("toField", "To Field (Optional)", info.toField)
    Task(Panel(List(fromField, toField)))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info]
      .left.map(_.message)
      .map(info => step.copy(json = info.asJson))
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = for {
    colorMap <- Observable.fromTask(loadColorMap())
    doc <- from
    out <- Observable.now(run(info, colorMap, doc))
  } yield out

  def loadColorMap(): Task[Map[String, String]] = colorsCltnT flatMap (_.findO().toListL) map { list =>
    // Documents without a string name and a string value are dropped, and when names repeat, toMap
    // keeps the last pair.
    list.flatMap(buildPairs).toMap
  }

  def buildPairs(doc: ETLRecord): Option[(String, String)] = for {
    name <- doc.get[BsonString]("name") map (_.getValue)
    value <- doc.get[BsonString]("value") map (_.getValue)
  } yield (name, value)

  /**
   * A record passes through unchanged when the field is absent, is not a string, or has no table
   * entry. For example, "warm" in fromField with the table entry warm→#f80 writes "#f80" to
   * target.
   */
  def run(info: Info, colorMap: Map[String, String], doc: ETLRecord): ETLRecord =
    BsonETL.get(doc, info.fromField) match {
      case Some(s: BsonString) => colorMap get s.getValue map { v =>
        BsonETL.put(doc, info.target, BsonString(v))
      } getOrElse doc
      case _ => doc
    }
}
