package com.alvator.arch

import io.circe.Json

/** A value held as JSON, edited by mapping over the JSON; subclasses return their own type from map. */
trait JsonHolder {
  def json: Json
  def map(fn: Json => Json): JsonHolder
}
