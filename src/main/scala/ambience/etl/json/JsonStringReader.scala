package ambience.etl.json

import ambience.etl.ETLStepType
import com.alvator.bson.BsonToJson
import io.circe.parser
import org.bson.{BsonString, BsonValue}

/** Parses the JSON text of a field into its value (an object becomes a sub-document). */
object JsonStringReader extends JsonFieldStep("json", "") {
  val stepType = ETLStepType("json.JsonStringReader")

  def transform(info: Info, v: BsonValue): Either[String, BsonValue] = v match {
    case s: BsonString => parser.parse(s.getValue).left.map(_.message).map(BsonToJson.fromJson)
    case _             => Left(s"Not a string: ${v.getBsonType}")
  }
}
