package ambience.etl.src

import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.*
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable

/** For each record, the records of the dataset named in its field, with the parameters (a document) in its other field. */
object DatasetFieldReader extends PanelBuilder:
  val stepType: ETLStepType = ETLStepType("src.DatasetFieldReader")

  case class Info(field: String = "dataset", parametersField: String = "parameters")

  val InfoJson: Json = Info().asJson

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    InfoJson.deepMerge(step.json).as[Info].bimap(error(step, _), info => _.flatMap { doc =>
      BsonETL.getString(doc, info.field) match
        case Some(name) =>
          val params = BsonETL.getDocument(doc, info.parametersField).map(BsonExtractJson.toJson).getOrElse(EmptyJsonObject)
          DatasetReader.records(cxt, name.getValue, params)
        case None => Observable.raiseError(new ETLException(s"No dataset name in ${info.field}"))
    })

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = Task {
    val info = InfoJson.deepMerge(step.json).as[Info].toOption.getOrElse(Info())
    Panel(List(PanelItem.text("field", "Dataset Field", info.field),
      PanelItem.text("parametersField", "Parameters Field", info.parametersField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(InfoJson.deepMerge(results).as[Info].bimap(_.message, info => step.copy(json = info.asJson)))
