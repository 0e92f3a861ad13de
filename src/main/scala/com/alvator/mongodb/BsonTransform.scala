package com.alvator.mongodb

import com.alvator.bson.BsonToJson
import io.circe.Json
import org.bson.BsonValue

/** A BSON value as circe JSON (relaxed extended JSON; null if it cannot be written). */
object BsonTransform {
  def toJson(v: BsonValue): Json = BsonToJson.toJson(v).getOrElse(Json.Null)
}
