package ambience.etl.csv

import ambience.etl._
import ambience.etl.serverui._
import io.circe.generic.semiauto.deriveCodec
import io.circe.syntax._
import io.circe.Json

/** Where and how CSVReader reads: the URL (or file), whether the first row names the columns, separator, qualifier and base record. */
final case class CSVDefinition(
    url: String = "",
    header: Boolean = true,
    separator: String = ",",
    qualifier: String = "\"",
    base: Json = EmptyJsonObject)

object CSVDefinition extends InfoStep[CSVDefinition](CSVDefinition())(deriveCodec) {
  val stepType: ETLStepType = ETLStepType("csv.CSVDefinition")

  def items(csvDef: CSVDefinition) = List(
    PanelItem.text(id = "url", label = "URL", value = csvDef.url, choices = loadChoices()),
    PanelItem.checkbox(id = "header", label = "Header", value = csvDef.header),
    PanelItem.text(id = "separator", label = "Separator", value = csvDef.separator),
    PanelItem.text(id = "qualifier", label = "Qualifier", value = csvDef.qualifier),
    PanelItem.jsonEditor(id = "base", label = "Base JSON", value = csvDef.base, rows = 10))

  // Prepends the definition's fields to every incoming record, for CSVReader
  def flow(cxt: Builder.Context, csvDef: CSVDefinition): BsonFlow = _.map { doc =>
    ETLRecord(csvDef.asJson.noSpaces) ++ doc
  }

  def loadChoices(): List[String] = DataInUrl.load(CSVCategory.CSVReadable, ".csv").take(100)
}
