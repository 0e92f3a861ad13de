package com.alvator.coredata

import io.circe.{Json, JsonObject}

/** Edits applied in turn to a JSON document. */
object JsonProcessor {

  /** A field path from the root: JsonPath("a.b") is field b of object a. */
  final case class JsonPath(fields: List[String])

  object JsonPath {
    def apply(path: String): JsonPath = JsonPath(path.split('.').toList)
  }

  sealed trait Action

  /** Removes the field at the path. */
  final case class Remove(path: JsonPath) extends Action

  /** Cuts the string field of the object at parent (the root when None) to at most max characters. */
  final case class LimitStringLength(parent: Option[JsonPath], field: String, max: Int) extends Action

  def run(actions: List[Action], json: Json): Json = actions.foldLeft(json)(apply)

  def apply(json: Json, action: Action): Json = action match {
    case Remove(JsonPath(path)) =>
      path.lastOption.fold(json)(last => atObject(json, path.init)(_.remove(last)))
    case LimitStringLength(parent, field, max) =>
      atObject(json, parent.fold(List.empty[String])(_.fields)) { obj =>
        obj(field).flatMap(_.asString).filter(_.length > max).fold(obj)(s => obj.add(field, Json.fromString(s.take(max))))
      }
  }

  /** Changes the object at the path; JSON without an object there is left as it is. */
  private def atObject(json: Json, path: List[String])(fn: JsonObject => JsonObject): Json = path match {
    case Nil          => json.mapObject(fn)
    case head :: rest => json.mapObject(obj => obj(head).fold(obj)(inner => obj.add(head, atObject(inner, rest)(fn))))
  }
}
