package ambience.json

import io.circe.Json

/** Dotted-path access to JSON ("a.b.c"), as ambience.bson.BsonETL gives it to documents: a numeric segment indexes an array. */
object JsonETL {
  def get(json: Json, path: String): Option[Json] =
    path.split('.').foldLeft(Option(json)) { (value, key) =>
      value.flatMap(v => v.asObject.flatMap(_(key)).orElse(key.toIntOption.flatMap(i => v.asArray.flatMap(_.lift(i)))))
    }
}
