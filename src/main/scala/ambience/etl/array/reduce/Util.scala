/*
 * Converts BSON values to numbers and computes the mean and the population variance over Double
 * sequences. readDouble and readDecimal map one value to a number or to None, and the Variance
 * step reads every array element through readDouble before calling variance.
 */
package ambience.etl.array.reduce

import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

import org.bson.BsonValue

import scala.util.Try

object Util {

  /**
   * An empty input gives 0.0 / 0, which is NaN, not an exception.
   */
  def avg(values: Seq[Double]): Double = values.sum / values.size

  def mean(values: Seq[Double]): Double = values.sum / values.size

  /**
   * Divides by n: for 1, 2, 3 the mean is 2, and the squared deviations 1, 0, 1 give 2 / 3.
   */
  def variance(values: Seq[Double]): Double =
    values.map { x =>
      math.pow(x - mean(values), 2.toDouble) }.sum / values.size

  def standardDeviation(values: Seq[Double]): Double =
    math.sqrt(variance(values))

  def readDouble(bv: BsonValue): Option[Double] =
    if (bv.isInt32) Some(bv.asInt32.doubleValue)
    else if (bv.isInt64) Some(bv.asInt64.doubleValue)
    else if (bv.isDouble) Some(bv.asDouble.doubleValue)
    else if (bv.isDecimal128) Some(bv.asDecimal128.doubleValue)
    else if (bv.isString) {
      // try using string, if it can be parsed into a date or time
      val str = bv.asString.getValue
      // "1970-01-02" gives epoch day 1.0; failing that, "01:00" gives 3600.0 seconds of day; any
      // other string gives None.
      Try(parseDate(str)).orElse(Try(parseTime(str))).toOption
    } else if (bv.isDateTime) Some(bv.asDateTime.getValue.toDouble)
    else None

  /**
   * Strings are parsed as plain decimals here, so a date string yields None, unlike in readDouble.
   */
  def readDecimal(bv: BsonValue): Option[BigDecimal] =
    if (bv.isInt32) Some(BigDecimal.decimal(bv.asInt32.longValue))
    else if (bv.isInt64) Some(BigDecimal.decimal(bv.asInt64.longValue))
    else if (bv.isDouble) Some(BigDecimal.decimal(bv.asDouble.doubleValue))
    else if (bv.isDecimal128) Some(bv.asDecimal128.getValue.bigDecimalValue(): BigDecimal)
    else if (bv.isString) Try(BigDecimal(bv.asString.getValue)).toOption
    else if (bv.isDateTime) Some(BigDecimal.decimal(bv.asDateTime.getValue))
    else None

  def parseDate(str: String): Double =
    LocalDate.parse(str, DateTimeFormatter.ISO_LOCAL_DATE).toEpochDay.toDouble
  def parseTime(str: String): Double =
    LocalTime.parse(str, DateTimeFormatter.ISO_LOCAL_TIME).toSecondOfDay.toDouble

}
