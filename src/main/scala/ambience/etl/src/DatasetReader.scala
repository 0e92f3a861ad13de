/*
 * build decodes the step over the defaults and turns each incoming record into the records of one
 * dataset, fetched for the chain's user. The incoming record itself is not passed on. The panel
 * offers the datasets the user can see and edits the parameters as JSON.
 */
package ambience.etl.src

import ambience.api.Datasets
import ambience.etl.*
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.Elixir
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.parser.parse
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable

/** For each record, the records of the dataset, built with the parameters (${path} in them takes the record's values). */
object DatasetReader extends PanelBuilder:
  val stepType: ETLStepType = ETLStepType("src.DatasetReader")

  case class Info(dataset: String = "", parameters: Json = EmptyJsonObject)

  val InfoJson: Json = Info().asJson

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    InfoJson.deepMerge(step.json).as[Info].bimap(error(step, _), info => _.flatMap { doc =>
      // Substitution works on the compact JSON text. If the result is no longer valid JSON, for
      // example because a value contains a quote, the unsubstituted parameters are used instead.
      val params = parse(Util.substituteDocumentValues(info.parameters.noSpaces, doc)).getOrElse(info.parameters)
      records(cxt, info.dataset, params)
    })

  def records(cxt: Builder.Context, dataset: String, parameters: Json): Observable[ETLRecord] =
    // Each dataset row's BSON document becomes one ETLRecord.
    Elixir.get[Datasets].buildRecords(cxt.user, Datasets.Name(dataset), Datasets.Parameters(parameters))
      .map(d => ETLRecord(d.toBsonDocument))

  def datasetChoices(cxt: PanelBuilder.Context): Task[List[Panel.SelectChoice]] =
    Elixir.get[Datasets].getDatasets(cxt.user).map(_.map(n => Panel.SelectChoice(n.value, Json.fromString(n.value))))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    val info = InfoJson.deepMerge(step.json).as[Info].toOption.getOrElse(Info())
    datasetChoices(cxt).map { choices =>
      Panel(List(PanelItem.select("dataset", "Dataset", Json.fromString(info.dataset), choices),
        PanelItem.jsonEditor("parameters", "Parameters", info.parameters, 10)))
    }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // Merging the results over InfoJson keeps the defaults for any field the panel didn't send.
    Task(InfoJson.deepMerge(results).as[Info].bimap(_.message, info => step.copy(json = info.asJson)))
