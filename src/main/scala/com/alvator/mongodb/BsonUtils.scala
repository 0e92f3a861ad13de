package com.alvator.mongodb

import com.alvator.bson.{BsonETL as CoreBsonETL, BsonToJson}
import org.bson.{BsonBoolean, BsonDocument, BsonNull, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import java.time.Instant

/** Small conversions of BSON values; com.alvator.data.BsonUtils is the same object under another name. */
trait BsonUtilsOps {

  /** The value as plain text: strings as they are, numbers and booleans printed, dates in ISO-8601, null as "". */
  def asString(bv: BsonValue): String = bv match {
    case null                   => ""
    case v if v.isString        => v.asString.getValue
    case v if v.isSymbol        => v.asSymbol.getSymbol
    case v if v.isInt32         => v.asInt32.getValue.toString
    case v if v.isInt64         => v.asInt64.getValue.toString
    case v if v.isDouble        => v.asDouble.getValue.toString
    case v if v.isDecimal128    => v.asDecimal128.getValue.toString
    case v if v.isBoolean       => v.asBoolean.getValue.toString
    case v if v.isObjectId      => v.asObjectId.getValue.toHexString
    case v if v.isDateTime      => Instant.ofEpochMilli(v.asDateTime.getValue).toString
    case v if v.isNull          => ""
    case v                      => asJson(v)
  }

  /** The value as relaxed extended JSON text ("abc" for a string, {"$date": ..} for a date). */
  def asJson(bv: BsonValue): String = BsonToJson.toJsonString(bv)

  def fromJson(s: String): BsonDocument = BsonDocument.parse(s)

  def toJson(doc: Document): String = BsonToJson.toJsonString(doc.toBsonDocument)

  def get(doc: Document, path: String): Option[BsonValue] = CoreBsonETL.get(doc, path)

  def get(doc: BsonDocument, path: String): Option[BsonValue] = CoreBsonETL.get(doc, path)

  /** The value at the path of a document; None for any other value. */
  def get(v: BsonValue, path: String): Option[BsonValue] = v match {
    case d: BsonDocument => get(d, path)
    case _               => None
  }

  def Null(): BsonNull = BsonNull.VALUE

  val True: BsonBoolean = BsonBoolean.TRUE

  val False: BsonBoolean = BsonBoolean.FALSE
}

object BsonUtils extends BsonUtilsOps
