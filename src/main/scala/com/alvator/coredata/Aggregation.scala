/*
 * Declares a stage trait and a named stage holding raw JSON content.
 */
package com.alvator.coredata

import io.circe.Json

object Aggregation {
  trait Stage
  final case class GenericStage(name: String, content: Json)
}
