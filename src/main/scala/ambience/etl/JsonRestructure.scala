package ambience.etl

import ambience.bson.BsonETL
import com.alvator.bson.BsonToJson.fromJson
import io.circe.Json
import org.bson.BsonDocument
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * A JSON template evaluated against a record. A string "$path" takes the record's value at that path (a missing
 * value leaves its field out), "$$text" is the literal "$text", objects and arrays are evaluated inside, other values
 * stay. An object spec gives one document, an array spec one document for each object in it.
 */
object JsonRestructure {
  type Logic = List[Document]

  def apply(spec: Json)(doc: ETLRecord): Logic =
    spec.asArray.map(_.toList).getOrElse(List(spec)).flatMap(_.asObject).map { obj =>
      Document(eval(Json.fromJsonObject(obj), doc).flatMap(j => Option(fromJson(j))).collect {
        case d: BsonDocument => d
      }.getOrElse(new BsonDocument))
    }

  private def eval(spec: Json, doc: ETLRecord): Option[Json] =
    spec.fold(
      Some(Json.Null),
      b => Some(Json.fromBoolean(b)),
      n => Some(Json.fromJsonNumber(n)),
      s =>
        if (s.startsWith("$$")) Some(Json.fromString(s.drop(1)))
        else if (s.startsWith("$") && s.length > 1) BsonETL.get(doc, s.drop(1)).flatMap(BsonToJson.toJson)
        else Some(Json.fromString(s)),
      arr => Some(Json.fromValues(arr.flatMap(eval(_, doc)))),
      obj => Some(Json.fromFields(obj.toList.flatMap((k, v) => eval(v, doc).map(k -> _))))
    )
}
