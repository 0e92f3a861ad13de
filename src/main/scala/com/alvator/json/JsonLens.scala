package com.alvator.json

import com.alvator.coredata.Iso8601
import io.circe.syntax.*
import io.circe.{Decoder, Encoder, Json, JsonObject}
import monocle.{Iso, Optional, Prism}

import scala.language.dynamics

/**
 * Lenses into JSON, written `root.a.b.string`: a field step reaches an existing field of an object, then the last
 * step reads the value as a type. `getOption` gives None where the path or type does not fit, and `replace` then
 * leaves the JSON as it is.
 */
object JsonLens {

  final class JsonPath(val json: Optional[Json, Json]) extends Dynamic {
    def selectDynamic(field: String): JsonPath = new JsonPath(json.andThen(fieldOf(field)))

    def string: Optional[Json, String] = json.andThen(Prism[Json, String](_.asString)(Json.fromString))
    def boolean: Optional[Json, Boolean] = json.andThen(Prism[Json, Boolean](_.asBoolean)(Json.fromBoolean))
    def int: Optional[Json, Int] = json.andThen(Prism[Json, Int](_.asNumber.flatMap(_.toInt))(Json.fromInt))
    def long: Optional[Json, Long] = json.andThen(Prism[Json, Long](_.asNumber.flatMap(_.toLong))(Json.fromLong))
    def double: Optional[Json, Double] = json.andThen(Prism[Json, Double](_.asNumber.map(_.toDouble))(Json.fromDoubleOrNull))
    def arr: Optional[Json, Vector[Json]] = json.andThen(Prism[Json, Vector[Json]](_.asArray)(Json.fromValues))
    def obj: Optional[Json, JsonObject] = json.andThen(Prism[Json, JsonObject](_.asObject)(Json.fromJsonObject))
    def as[A: Decoder: Encoder]: Optional[Json, A] = json.andThen(Prism[Json, A](_.as[A].toOption)(_.asJson))
  }

  val root: JsonPath = new JsonPath(Iso.id[Json])

  private def fieldOf(name: String): Optional[Json, Json] =
    Optional[Json, Json](_.asObject.flatMap(_(name))) { v => j =>
      j.mapObject(o => if (o.contains(name)) o.add(name, v) else o)
    }

  /** A MongoDB extended-JSON date object as epoch ms: {"$date": <ms>}, {"$date": "<ISO-8601>"} or {"$date": {"$numberLong": "<ms>"}}. */
  val DateTimeLongExtractor: Optional[JsonObject, Long] =
    Optional[JsonObject, Long] { obj =>
      obj("$date").flatMap { d =>
        d.asNumber.flatMap(_.toLong)
          .orElse(d.asString.flatMap(Iso8601.parse))
          .orElse(d.asObject.flatMap(_("$numberLong")).flatMap(_.asString).flatMap(_.toLongOption))
      }
    } { ms => obj => obj.add("$date", Json.obj("$numberLong" -> Json.fromString(ms.toString))) }

  /** The field lastModified as epoch ms, held as a number or as an extended-JSON date. */
  val LastModified: Optional[Json, Long] =
    root.lastModified.json.andThen(Optional[Json, Long] { j =>
      j.asNumber.flatMap(_.toLong).orElse(j.asObject.flatMap(DateTimeLongExtractor.getOption))
    } { ms => j => if (j.isNumber) Json.fromLong(ms) else j.mapObject(DateTimeLongExtractor.replace(ms)) })
}
