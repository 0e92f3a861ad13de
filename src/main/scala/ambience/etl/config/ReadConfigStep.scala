package ambience.etl.config

import scala.util.Try

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, Builder, InfoStep}
import ambience.etl.serverui.PanelItem
import com.alvator.arch.{Elixir, LogMessage, SystemConfig}
import com.typesafe.config.Config
import io.circe.generic.semiauto.deriveCodec
import org.bson.BsonValue

/**
 * Puts the server setting at `path` into the `output` field of every record (the setting's last name when no
 * output is given). Only paths under the prefixes of elixir.data.config.readable may be read; a path not readable,
 * missing or of another type is logged once and the records pass on unchanged.
 */
abstract class ReadConfigStep extends InfoStep[ReadConfigStep.Info](ReadConfigStep.Info())(deriveCodec) {

  def read(config: Config, path: String): BsonValue

  def items(info: ReadConfigStep.Info) = List(
    PanelItem.text("path", "Config Path", info.path),
    PanelItem.text("output", "Output Field", info.output))

  def flow(cxt: Builder.Context, info: ReadConfigStep.Info): BsonFlow = from => {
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

object ReadConfigStep {
  final case class Info(path: String = "", output: String = "")
}
