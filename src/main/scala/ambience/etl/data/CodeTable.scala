package ambience.etl.data

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, Builder, EmptyJsonObject, InfoStep}
import ambience.etl.serverui.PanelItem
import com.alvator.arch.LogMessage
import com.alvator.bson.BsonToJson
import io.circe.Json
import io.circe.generic.semiauto.deriveCodec
import monix.eval.Task
import org.bson.{BsonString, BsonValue}

/**
 * A code table `{"text value": code, ...}`: Encode turns a field's text values into their codes, Decode turns codes
 * back into the text values of the same table. A value not in the table is left as it is and logged.
 */
abstract class CodeTable(decode: Boolean) extends InfoStep[CodeTable.Info](CodeTable.Info())(deriveCodec) {

  def items(info: CodeTable.Info) = List(
    PanelItem.text("field", "Field", info.field),
    PanelItem.text("output", "Output Field", info.output),
    PanelItem.jsonEditor("codes", "Codes (value: code)", info.codes, rows = 10))

  def flow(cxt: Builder.Context, info: CodeTable.Info): BsonFlow = from => {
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

object CodeTable {
  final case class Info(field: String = "", output: String = "", codes: Json = EmptyJsonObject)
}
