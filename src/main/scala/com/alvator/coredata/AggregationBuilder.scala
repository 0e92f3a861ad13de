package com.alvator.coredata

import com.alvator.codex.CodexAggregation.Retrieve
import io.circe.Json

/** MongoDB aggregation pipeline stages and match conditions as JSON. */
object AggregationBuilder {

  def eq(field: String, value: Json): Json = Json.obj(field -> Json.obj("$eq" -> value))

  def in(field: String, values: Json*): Json = Json.obj(field -> Json.obj("$in" -> Json.fromValues(values)))

  def `match`(condition: Json): Json = Json.obj("$match" -> condition)

  /** Keeps only these fields (and _id). */
  def project(fields: List[String]): Json = Json.obj("$project" -> Json.fromFields(fields.map(_ -> Json.fromInt(1))))

  /** Drops these fields. */
  def exclude(fields: List[String]): Json = Json.obj("$project" -> Json.fromFields(fields.map(_ -> Json.fromInt(0))))

  /** Keeps these fields, each under its new name when it has one. */
  def projectAs(fields: List[Retrieve]): Json = Json.obj("$project" -> Json.fromFields(fields.map {
    case Retrieve(name, None)     => name -> Json.fromInt(1)
    case Retrieve(name, Some(as)) => as -> Json.fromString("$" + name)
  }))
}
