package com.alvator.bson

import io.circe.Json
import io.circe.parser.parse
import org.bson.json.{JsonMode, JsonWriterSettings}
import org.bson.{BsonDocument, BsonValue}

import scala.util.Try

/** BSON values as circe JSON in MongoDB's extended JSON (relaxed by default), and back. */
object BsonToJson {
  val Relaxed: JsonWriterSettings = JsonWriterSettings.builder.outputMode(JsonMode.RELAXED).build
  val Extended: JsonWriterSettings = JsonWriterSettings.builder.outputMode(JsonMode.EXTENDED).build

  def toJson(v: BsonValue): Option[Json] = Try(toJsonWith(v, Relaxed)).toOption

  def toJsonWith(v: BsonValue, settings: JsonWriterSettings): Json = v match {
    case d: BsonDocument => parseOrThrow(d.toJson(settings))
    case other           => parseOrThrow(new BsonDocument("v", other).toJson(settings)).hcursor.downField("v").focus.get
  }

  def toJsonString(v: BsonValue, settings: JsonWriterSettings = Relaxed): String = v match {
    case d: BsonDocument => d.toJson(settings)
    case other           => toJsonWith(other, settings).noSpaces
  }

  /** Extended JSON ({"$date": ..}, {"$oid": ..}, ...) read back into BSON; plain JSON numbers become Int32, Int64 or Double. */
  def fromJson(j: Json): BsonValue = BsonDocument.parse(Json.obj("v" -> j).noSpaces).get("v")

  private def parseOrThrow(s: String): Json = parse(s).fold(throw _, identity)
}
