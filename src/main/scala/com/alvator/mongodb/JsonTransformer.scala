package com.alvator.mongodb

import com.alvator.bson.BsonToJson
import io.circe.Json
import org.bson.BsonValue

/** circe JSON (extended JSON forms included) as a BSON value. */
object JsonTransformer {
  def toBson(j: Json): BsonValue = BsonToJson.fromJson(j)
}
