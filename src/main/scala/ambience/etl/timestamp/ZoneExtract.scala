package ambience.etl.timestamp

import ambience.bson.BsonETL
import ambience.etl.ETLStepType
import ambience.etl.dateops.RecordStep
import ambience.etl.serverui.PanelItem
import io.circe.generic.auto.*
import org.mongodb.scala.bson.BsonDateTime

/**
 * Year, Quarter, Month, Day, Weekday, Hour, Minute and Second of a timestamp in the fields <prefix>Year...
 * (the prefix is the field's name when blank), in the server's zone, a given zone, or the zone another field names.
 */
abstract class Extract(id: String, zoneFrom: String) extends RecordStep[TimeStampStep.ExtractInfo] {
  import RecordStep.*
  val stepType: ETLStepType = ETLStepType(id)
  def defaults: TimeStampStep.ExtractInfo = TimeStampStep.ExtractInfo()

  def items(info: TimeStampStep.ExtractInfo) = List(field(info.field), PanelItem.text("prefix", "Prefix", info.prefix)) ++ (zoneFrom match {
    case "zone"      => List(TimeStampStep.zoneItem(info.zone))
    case "zoneField" => List(PanelItem.text("zoneField", "Zone Field", info.zoneField))
    case _           => Nil
  })

  def record(info: TimeStampStep.ExtractInfo) = TimeStampStep.zone(if (zoneFrom == "zone") info.zone else "").map { z => doc =>
    val keys = ExtractLogic.keys(if (info.prefix.isBlank) info.field else info.prefix)
    value(doc, info.field, timestamp).fold(Right(doc))(_.flatMap { ts =>
      val zoneId = if (zoneFrom != "zoneField") Right(z)
      else value(doc, info.zoneField, string).getOrElse(Left(s"Field:${info.zoneField} is missing")).flatMap(TimeStampStep.zone)
      zoneId.map(ExtractLogic(doc, keys, BsonDateTime(ts), _))
    })
  }
}

object ZoneExtract extends Extract("timestamp.ZoneExtract", "zone")
