package ambience.etl.csv

import ambience.etl._
import ambience.etl.serverui._
import ambience.panel.Panel
import cats.implicits._
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable

/** Where and how CSVReader reads: the URL (or file), whether the first row names the columns, separator, qualifier and base record. */
final case class CSVDefinition(
    url: String = "",
    header: Boolean = true,
    separator: String = ",",
    qualifier: String = "\"",
    base: Json = EmptyJsonObject)

object CSVDefinition extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("csv.CSVDefinition")

  val CSVDefinitionJson: Json = CSVDefinition().asJson

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    CSVDefinitionJson.deepMerge(step.json).as[CSVDefinition].bimap(error(step, _), csvDef => run(csvDef) _)

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = Task {
    val csvDef = CSVDefinitionJson.deepMerge(step.json).as[CSVDefinition].toOption.getOrElse(CSVDefinition())
    Panel(List(
      PanelItem.text(id = "url", label = "URL", value = csvDef.url, choices = loadChoices()),
      PanelItem.checkbox(id = "header", label = "Header", value = csvDef.header),
      PanelItem.text(id = "separator", label = "Separator", value = csvDef.separator),
      PanelItem.text(id = "qualifier", label = "Qualifier", value = csvDef.qualifier),
      PanelItem.jsonEditor(id = "base", label = "Base JSON", value = csvDef.base, rows = 10)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    CSVDefinitionJson.deepMerge(results).as[CSVDefinition].bimap(_.message, info => step.copy(json = info.asJson))
  }

  // Prepends the definition's fields to every incoming record, for CSVReader
  def run(csvDef: CSVDefinition)(from: Observable[ETLRecord]): Observable[ETLRecord] = from.map { doc =>
    ETLRecord(csvDef.asJson.noSpaces) ++ doc
  }

  def loadChoices(): List[String] = DataInUrl.load(CSVCategory.CSVReadable, ".csv").take(100)
}
