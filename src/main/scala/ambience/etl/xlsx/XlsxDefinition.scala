/*
 * Describes an xlsx ETL step and lets it be built into a flow, shown as an editable panel and
 * saved. Each path deep-merges incoming JSON over the JSON of a default XlsxDefinition before
 * decoding, so absent fields take their defaults. build returns run partly applied, which joins
 * the definition's JSON to each record.
 */
package ambience.etl.xlsx

import ambience.etl._
import ambience.etl.serverui._
import ambience.panel.Panel
import cats.implicits._
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable

final case class XlsxDefinition(
    url: String = "",
    sheet: String = "",
    headerRows: List[Int] = List(1),
    startRow: Int = 2,
    password: String = "",
    base: Json = EmptyJsonObject)

object XlsxDefinition extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("xlsx.XlsxDefinition")

  /**
   * Merge base for every decode; deepMerge lets the given JSON override these defaults field by
   * field.
   */
  val XlsxDefinitionJson: Json =
    XlsxDefinition().asJson

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = XlsxDefinitionJson.deepMerge(step.json)

    // A decode failure becomes a BuildError through error; success yields the flow function
    // run(xlsxDef).
    json
      .as[XlsxDefinition]
      .bimap(error(step, _), xlsxDef => run(xlsxDef) _)
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json =
      XlsxDefinitionJson.deepMerge(step.json)

    val xlsxDef =
      // Unlike build, an undecodable step falls back to all defaults, so a panel is still
      // produced.
      json.as[XlsxDefinition].toOption.getOrElse(XlsxDefinition())

    val urlField = PanelItem
      .text(id = "url", label = "URL", value = xlsxDef.url, choices = loadChoices())

    val sheetField = PanelItem
      .text(id = "sheet", label = "Sheet", value = xlsxDef.sheet)

    val headerField = PanelItem
      .integerList(id = "headerRows", label = "Header Rows", values = xlsxDef.headerRows)

    val startField = PanelItem
      .integer(id = "startRow", label = "Start Row", value = xlsxDef.startRow)

    val passwordField = PanelItem
      .text(id = "password", label = "Password", value = xlsxDef.password)

    val baseField = PanelItem
      .jsonEditor(id = "base", label = "Base JSON", value = xlsxDef.base, rows = 10)

    Task {
      Panel(List(urlField, sheetField, headerField, startField, passwordField, baseField))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    val json =
      // Merged over defaults, not over the existing step.json, so fields missing from results
      // revert to defaults.
      XlsxDefinitionJson.deepMerge(results)

    json
      .as[XlsxDefinition]
      .bimap(_.message, info => step.copy(json = info.asJson))
  }

  // Prepends the definition's fields to every incoming record
  def run(xlsxDef: XlsxDefinition)(from: Observable[ETLRecord]): Observable[ETLRecord] = from.map { doc =>
    ETLRecord(xlsxDef.asJson.noSpaces) ++ doc
  }

  def loadChoices(): List[String] =
    // Caps the URL choices at the first 100 found.
    DataInUrl.load(XlsxCategory.XLSXReadable, ".xlsx").take(100)
}
