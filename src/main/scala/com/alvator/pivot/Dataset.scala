/*
 * Datasets hold rows mapping id and measure names to JSON values.
 */
package com.alvator.pivot

import io.circe.Json

final case class Record (
  id: Map[String, Json],
  measures: Map[String, Json]
)

trait Dataset {
  def data: Seq[Record]
}
