/*
 * A closed set of dataset values, one case class per field type holding the matching Scala value,
 * plus DVNull; DVArray nests further DataValues and DVObject holds a circe JsonObject.
 */
package com.alvator.coredata

import io.circe.JsonObject

/** A value of a dataset field, by type. */
sealed trait DataValue

object DataValue {
  final case class DVString(value: String) extends DataValue
  final case class DVInt32(value: Int) extends DataValue
  final case class DVInt64(value: Long) extends DataValue
  final case class DVBoolean(value: Boolean) extends DataValue
  final case class DVTimestamp(valueMs: Long) extends DataValue
  final case class DVDouble(value: Double) extends DataValue
  final case class DVDecimal(value: BigDecimal) extends DataValue
  final case class DVObject(value: JsonObject) extends DataValue
  final case class DVArray(values: Seq[DataValue]) extends DataValue
  case object DVNull extends DataValue
}
