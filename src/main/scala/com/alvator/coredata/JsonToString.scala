package com.alvator.coredata

import io.circe.{Json, JsonNumber, JsonObject}

import java.time.Instant

/**
 * A JSON value as display text: strings as they are, numbers and booleans printed, and MongoDB extended-JSON objects
 * ({"$date": ..}, {"$numberLong": ..}, {"$oid": ..}, ...) as their value. Null, arrays and other objects give None.
 */
object JsonToString {

  def apply(json: Json): Option[String] = json.fold(
    None,
    b => Some(b.toString),
    n => Some(numberToString(n)),
    s => Some(s),
    _ => None,
    obj =>
      if (obj.contains("$date")) extractRelaxedTimestamp(obj).orElse(extractCanonicalTimestamp(obj))
      else if (obj.contains("$numberInt")) extractNumberInt(obj)
      else if (obj.contains("$numberLong")) extractNumberLong(obj)
      else if (obj.contains("$numberDouble")) extractNumberDouble(obj)
      else if (obj.contains("$numberDecimal")) extractNumberDecimal(obj)
      else obj("$oid").flatMap(_.asString)
  )

  /** Whole numbers in Int range print as integers, others as Double: 3 gives "3", 2.5 gives "2.5". */
  def numberToString(n: JsonNumber): String = n.toInt.map(_.toString).getOrElse(n.toDouble.toString)

  /** {"$date": "2024-05-01T10:00:00Z"} (relaxed form) as that text, or {"$date": <ms>} as an ISO instant. */
  def extractRelaxedTimestamp(obj: JsonObject): Option[String] =
    obj("$date").flatMap(d => d.asString.orElse(d.asNumber.flatMap(_.toLong).map(iso)))

  /** {"$date": {"$numberLong": "<ms>"}} (canonical form) as an ISO instant. */
  def extractCanonicalTimestamp(obj: JsonObject): Option[String] =
    obj("$date").flatMap(_.asObject).flatMap(extractNumberLong).flatMap(_.toLongOption).map(iso)

  def extractNumberInt(obj: JsonObject): Option[String] = text(obj, "$numberInt")

  def extractNumberLong(obj: JsonObject): Option[String] = text(obj, "$numberLong")

  def extractNumberDouble(obj: JsonObject): Option[String] = text(obj, "$numberDouble")

  def extractNumberDecimal(obj: JsonObject): Option[String] = text(obj, "$numberDecimal")

  private def text(obj: JsonObject, key: String): Option[String] =
    obj(key).flatMap(v => v.asString.orElse(v.asNumber.map(numberToString)))

  private def iso(ms: Long): String = Instant.ofEpochMilli(ms).toString
}
