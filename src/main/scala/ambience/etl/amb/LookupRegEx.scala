/*
 * Defines an ETL step that replaces a string field of each record with the value mapped to it in
 * the "Lookup-RegExs" collection, plus the panel for editing its settings. build decodes the step
 * JSON into Info and returns a flow that calls run, which loads the whole name-to-value map once
 * and rewrites each record with it. buildPanel and savePanel move both field names between the
 * panel and the step JSON.
 */
package ambience
package etl
package amb

import bson._
import serverui._
import panel.Panel

import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB

import cats.implicits._

import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._

import monix.eval.Task
import monix.reactive.Observable

import org.mongodb.scala.bson.BsonString

object LookupRegEx extends PanelBuilder {
  case class Info(fromField: String = "", toField: String = "") {
    // Write back to the lookup field unless a separate target field is given
    lazy val target = if (toField.isEmpty) fromField else toField
  }

  /**
   * memoize caches the collection handle, so it is fetched only once.
   */
  lazy val regexCltnT = Elixir.get[CodexDB].getCodexCollection("Lookup-RegExs").memoize

  val stepType = ETLStepType("amb.LookupRegEx")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json.as[Info].bimap(err => error(step, err), info => from =>
      run(cxt)(info)(from)
    )
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable step JSON falls back to empty fields, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val fromField = PanelItem.text("fromField", "Lookup Field", info.fromField)
    val toField = PanelItem.text("toField", "To Field (Optional)", info.toField)
    Task(Panel(List(fromField, toField)))
  }

  def savePanel(
    cxt: PanelBuilder.Context, step: ETLStep, results: Json
  ): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    for {
      // The map loads once per subscription, before any record is read.
      regexMap <- Observable.fromTask(loadRegExMap())
      doc      <- from
      out      <- Observable.now(run(info, regexMap, doc))
    } yield out
  }

  def loadRegExMap(): Task[Map[String, String]] = for {
    cltn <- regexCltnT
    // Records lacking a string name or value are dropped, and a repeated name keeps its last value
    // under toMap.
    list <- cltn.findO().toListL
  } yield list.flatMap(buildPairs).toMap

  def buildPairs(doc: ETLRecord): Option[(String, String)] = for {
    name  <- doc.get[BsonString]("name").map(_.getValue)
    value <- doc.get[BsonString]("value").map(_.getValue)
  } yield name -> value

  /**
   * The whole string is the key: with red -> #f00 in the map, a field holding red writes #f00 to
   * the target. Missing, non-string or unmapped values leave the record unchanged.
   */
  def run(info: Info, colorMap: Map[String, String], doc: ETLRecord): ETLRecord =
    BsonETL.get(doc, info.fromField) match {
      case Some(s: BsonString) =>
        colorMap.get(s.getValue).map { v =>
          BsonETL.put(doc, info.target, BsonString(v))
        }.getOrElse(doc)
      case _ => doc
    }
}
