package ambience.etl.json

import ambience.etl.{BsonFlow, Builder, ETLRecord, ETLStepType, EmptyJsonObject, InfoStep}
import ambience.etl.serverui.PanelItem
import io.circe.Json
import io.circe.generic.semiauto.deriveCodec
import monix.reactive.Observable

/** Replaces each record by the step's JSON: an object gives one record, an array one record for each object in it. */
object JsonRecord extends InfoStep[JsonRecord.Info](JsonRecord.Info())(deriveCodec) {

  final case class Info(json: Json = EmptyJsonObject)

  val stepType = ETLStepType("json.JsonRecord")

  def items(info: Info) = List(PanelItem.jsonEditor("json", "JSON Record", info.json, rows = 20))

  def flow(cxt: Builder.Context, info: Info): BsonFlow = {
    val records = info.json.asArray.getOrElse(Vector(info.json)).filter(_.isObject).map(j => ETLRecord(j.noSpaces)).toList
    _.concatMap(_ => Observable.fromIterable(records))
  }
}
