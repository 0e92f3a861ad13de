package ambience.etl.src

import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.rest.{HeaderInfo, RESTCategory}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.*
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task

/** As URLReader, the URL taken from the record's field. */
object URLFieldReader extends PanelBuilder:
  val stepType: ETLStepType = ETLStepType("src.URLFieldReader")

  case class Info(field: String = "url", headers: List[HeaderInfo] = Nil,
                  includeHeadersInResponse: String = RESTCategory.IncludeHeaders.None)

  val InfoJson: Json = Info().asJson

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    InfoJson.deepMerge(step.json).as[Info].bimap(error(step, _), info =>
      URLReader.run(cxt, stepType, info.headers, info.includeHeadersInResponse)(doc =>
        BsonETL.getString(doc, info.field).map(_.getValue).getOrElse(throw new ETLException(s"No URL in ${info.field}"))))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = Task {
    val info = InfoJson.deepMerge(step.json).as[Info].toOption.getOrElse(Info())
    Panel(PanelItem.text("field", "URL Field", info.field) :: URLReader.headerItems(info.headers, info.includeHeadersInResponse))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(InfoJson.deepMerge(results).as[Info].bimap(_.message, info => step.copy(json = info.asJson)))
