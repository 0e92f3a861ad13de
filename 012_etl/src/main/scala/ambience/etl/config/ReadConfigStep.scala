package ambience.etl.config

import scala.util.Try

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{Elixir, LogMessage, SystemConfig}
import com.typesafe.config.Config
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonValue

/**
 * Puts the server setting at `path` into the `output` field of every record (the setting's last name when no
 * output is given). Only paths under the prefixes of elixir.data.config.readable may be read; a path not readable,
 * missing or of another type is logged once and the records pass on unchanged.
 */
abstract class ReadConfigStep extends PanelBuilder {

  final case class Info(path: String = "", output: String = "")

  def read(config: Config, path: String): BsonValue

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    (Info().asJson deepMerge step.json).as[Info].bimap(error(step, _), info => run(cxt)(info)(_))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(
      PanelItem.text("path", "Config Path", info.path),
      PanelItem.text("output", "Output Field", info.output))))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val output = if (info.output.trim.isEmpty) info.path.split('.').last else info.output
    if (!ConfigCategory.canRead(info.path))
      cxt.logStart(from, LogMessage.Warn(s"${stepType.id}: ${info.path} is not readable"))
    else
      Try(read(Elixir.get[SystemConfig].config, info.path)).toEither match {
        case Right(v) => from.map(BsonETL.put(_, output, v))
        case Left(ex) => cxt.logStart(from, LogMessage.Warn(s"${stepType.id}: ${ex.getMessage}"))
      }
  }
}
