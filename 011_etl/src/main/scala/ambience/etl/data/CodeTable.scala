package ambience.etl.data

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, EmptyJsonObject}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage
import com.alvator.bson.BsonToJson
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonString, BsonValue}

/**
 * A code table `{"text value": code, ...}`: Encode turns a field's text values into their codes, Decode turns codes
 * back into the text values of the same table. A value not in the table is left as it is and logged.
 */
abstract class CodeTable(decode: Boolean) extends PanelBuilder {

  final case class Info(field: String = "", output: String = "", codes: Json = EmptyJsonObject)

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    (Info().asJson deepMerge step.json).as[Info].bimap(error(step, _), info => run(cxt)(info)(_))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(
      PanelItem.text("field", "Field", info.field),
      PanelItem.text("output", "Output Field", info.output),
      PanelItem.jsonEditor("codes", "Codes (value: code)", info.codes, rows = 10))))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val pairs: List[(BsonValue, BsonValue)] = info.codes.asObject.toList.flatMap(_.toList).flatMap { (text, code) =>
      Option(BsonToJson.fromJson(code)).map(c => (new BsonString(text): BsonValue) -> c)
    }
    val table  = (if (decode) pairs.map(_.swap) else pairs).toMap
    val output = if (info.output.trim.isEmpty) info.field else info.output
    from.mapEval { doc =>
      BsonETL.get(doc, info.field).flatMap(table.get) match {
        case Some(v) => Task.now(BsonETL.put(doc, output, v))
        case None    => cxt.logRecord(doc, LogMessage.Warn(s"${stepType.id}: no code for ${info.field}"))
      }
    }
  }
}
