/*
 * Provides an ETL step that places a compact JSON encoding of an XLSX range definition ahead of
 * every incoming record, plus a server UI panel for editing that definition. The step's JSON
 * decodes into the case class. build turns the decoded definition into a flow through run.
 * buildPanel fills form fields from the definition, and savePanel encodes the submitted form back
 * into the step.
 */
package ambience.etl.xlsx

import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, DataInUrl, ETLRecord, ETLStep, ETLStepType, EmptyJsonObject}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

final case class XlsxRangeDefinition(
  url: String = "",
  sheet: String = "",
  headerRows: List[Int] = List(1),
  range: String = "",
  base: Json = EmptyJsonObject
)

object XlsxRangeDefinition extends PanelBuilder {

  val stepType = ETLStepType("xlsx.XlsxRangeDefinition")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure is handed to error together with the step. On success, run is partially
    // applied, which yields the record-mapping flow.
    step.json.as[XlsxRangeDefinition].bimap(err => error(step, err), d => run(d))

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If the step JSON cannot be decoded, the panel opens with the defaults: header rows List(1)
    // and empty strings.
    val xlsxDef = step.json.as[XlsxRangeDefinition].toOption.getOrElse(XlsxRangeDefinition())
    // build panel
    val urlField = PanelItem.text("url", "URL", xlsxDef.url, loadChoices())
    val sheetField = PanelItem.text("sheet", "Sheet", xlsxDef.sheet)
    val headerField = PanelItem.integerList("headerRows", "Header Rows", xlsxDef.headerRows)
    val rangeField = PanelItem.text("range", "Start Row", xlsxDef.range)
    val baseField = PanelItem.jsonEditor("base", "Base JSON", xlsxDef.base, 10)
    Task(Panel(List(urlField, sheetField, headerField, rangeField, baseField)))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure surfaces as its message string. On success, only the step's json field is
      // replaced.
      results.as[XlsxRangeDefinition].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def run(xlsxDef: XlsxRangeDefinition)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // The same definition JSON is built for each record and joined ahead of it with ++.
    from.map(doc => ETLRecord(xlsxDef.asJson.noSpaces) ++ doc)
  }

  /**
   * Only the first 100 matching .xlsx entries are offered as URL suggestions.
   */
  def loadChoices(): List[String] = DataInUrl.load(XlsxCategory.XLSXReadable, ".xlsx").take(100)
}
