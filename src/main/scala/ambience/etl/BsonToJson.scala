package ambience.etl

import io.circe.Json
import org.bson.types.Decimal128
import org.bson.{BsonDocument, BsonType, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters._

/** BSON as relaxed extended JSON (dates as {"$date": ...}); None when a value cannot be written. */
object BsonToJson {
  def toJson(v: BsonValue): Option[Json] = com.alvator.bson.BsonToJson.toJson(v)

  def apply(v: BsonValue): Option[Json] = toJson(v)

  def apply(doc: Document): Option[Json] = toJson(doc.toBsonDocument)
}

/** A record as relaxed extended JSON text. */
object BsonToJsonString {
  def apply(doc: Document): String = com.alvator.bson.BsonToJson.toJsonString(doc.toBsonDocument)
}

/**
 * BSON as plain JSON, for decoding settings out of a record: numbers (Decimal128 included) as numbers, dates as
 * epoch milliseconds, object ids as their hex text, binaries as null.
 */
object BsonExtractJson {
  def toJson(doc: BsonDocument): Json = value(doc)

  def value(v: BsonValue): Json = v.getBsonType match {
    case BsonType.DOCUMENT   => Json.fromFields(v.asDocument.entrySet.asScala.map(e => e.getKey -> value(e.getValue)))
    case BsonType.ARRAY      => Json.fromValues(v.asArray.getValues.asScala.map(value))
    case BsonType.STRING     => Json.fromString(v.asString.getValue)
    case BsonType.SYMBOL     => Json.fromString(v.asSymbol.getSymbol)
    case BsonType.INT32      => Json.fromInt(v.asInt32.getValue)
    case BsonType.INT64      => Json.fromLong(v.asInt64.getValue)
    case BsonType.DOUBLE     => Json.fromDoubleOrNull(v.asDouble.getValue)
    case BsonType.DECIMAL128 => decimal(v.asDecimal128.getValue)
    case BsonType.BOOLEAN    => Json.fromBoolean(v.asBoolean.getValue)
    case BsonType.DATE_TIME  => Json.fromLong(v.asDateTime.getValue)
    case BsonType.OBJECT_ID  => Json.fromString(v.asObjectId.getValue.toHexString)
    case _                   => Json.Null
  }

  private def decimal(d: Decimal128): Json =
    if (d.isNaN || d.isInfinite) Json.Null else Json.fromBigDecimal(d.bigDecimalValue)
}
