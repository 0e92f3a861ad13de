/*
 * Converts each DataValue variant to display text, recursing through arrays so nested elements
 * follow the same rules; timestamps become local dates and fractional numbers show two grouped
 * decimals.
 */
package com.alvator.coredata

import java.time.{Instant, ZoneId}

/**
 * Natural display conversions for the different data types.
 */
object Show {

  def apply(dv: DataValue): String =  dv match {
    case DataValue.DVString(value)     => value
    case DataValue.DVInt32(value)      => value.toString
    case DataValue.DVInt64(value)      => value.toString
    case DataValue.DVBoolean(value)    => value.toString
    case DataValue.DVTimestamp(valueMs) =>
      // Uses the JVM default zone, so one millisecond value can show a different day on another
      // machine.
      val date = Instant.ofEpochMilli(valueMs).atZone(ZoneId.systemDefault())
      date.getYear + "-" + pad2(date.getMonthValue) + "-" + pad2(date.getDayOfMonth)

    case DataValue.DVDouble(value)  =>
      // Whole values drop decimals: 3.0 shows as 3, while 1234.5 shows as 1,234.50.
      if (value.isValidInt) value.toInt.toString else f"$value%,.2f"

    case DataValue.DVDecimal(value) =>
      if (value.isValidInt) value.toInt.toString else f"$value%,.2f"

    case DataValue.DVObject(value) => value.toJson.noSpaces

    case DataValue.DVArray(values) =>
      values.map(v => apply(v)).mkString("[",",","]")

    case DataValue.DVNull           => "null"
  }

  def pad2(i: Int): String = if (i  < 10) "0"+ i else i.toString
}
