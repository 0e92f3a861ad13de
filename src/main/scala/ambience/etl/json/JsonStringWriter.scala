package ambience.etl.json

import ambience.etl.{BsonToJson, ETLStepType}
import org.bson.{BsonString, BsonValue}

/** Writes the value of a field, or the whole record when no field is given, as JSON text. */
object JsonStringWriter extends JsonFieldStep("", "json") {
  val stepType = ETLStepType("json.JsonStringWriter")

  def transform(info: Info, v: BsonValue): Either[String, BsonValue] =
    BsonToJson.toJson(v).map(j => new BsonString(j.noSpaces)).toRight(s"Can't write ${v.getBsonType} as JSON")
}
