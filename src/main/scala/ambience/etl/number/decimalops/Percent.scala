/*
 * Computes each value's share of a sum as a decimal, using the inherited run inside Ambience and
 * an in-memory operation elsewhere. calculatePercentage converts the sum and the value to java
 * BigDecimal when both are the same numeric kind, then divide returns the value over the sum as a
 * BSON Decimal128. A null, mismatched or non-numeric input comes back unchanged, and so does the
 * value when the sum is zero.
 */
package ambience.etl.number.decimalops

import ambience.etl.{Builder, ETLRecord, ETLStepType}
import ambience.etl.number.{FieldValue, PercentOperation, RetainOperation}
import ambience.module.ModuleControl
import com.alvator.arch.Elixir
import monix.reactive.Observable
import org.bson.types.Decimal128
import org.mongodb.scala.bson.{BsonDecimal128, BsonValue}

object Percent extends PercentOperation with Decimal {
  val stepType: ETLStepType = ETLStepType("number.decimal.Percent")

  // Inside Ambience the database-backed operation is used, otherwise the percentage is computed in memory
  override def run
    (cxt: Builder.Context)
    (info: RetainOperation.Info)
    (from: Observable[ETLRecord]): Observable[ETLRecord] =
    if (Elixir.get[ModuleControl].isAmbience) super.run(cxt)(info)(from)
    else DecimalInMemoryPercentOperation.run(cxt)(info)(from)

  val zero: BigDecimal = BigDecimal(0)

  /**
   * The null check runs first, and the number case is tried before the Decimal128 case. With a sum
   * of 200 and a value of 50 the result is 0.25, a fraction rather than a number out of 100.
   */
  def calculatePercentage(sum: BsonValue, value: BsonValue): BsonValue =
    (value.isNull, sum, value) match {
      case (true, _, _) => value
      case (false, s, v) if s.isNumber && v.isNumber =>
        val s_ = toBigDecimal(FieldValue.Number(s.asNumber()))
        val v_ = toBigDecimal(FieldValue.Number(v.asNumber()))
        divide(s_, v_, value)
      case (false, s, v) if s.isDecimal128 && v.isDecimal128 =>
        val s_ = s.asDecimal128().decimal128Value().bigDecimalValue()
        val v_ = v.asDecimal128().decimal128Value().bigDecimalValue()
        divide(s_, v_, value)
      case (false, _, _) => value
    }

  // A zero sum leaves the value unchanged
  def divide(s: java.math.BigDecimal, v: java.math.BigDecimal, value: BsonValue): BsonValue =
    // compareTo ignores scale, so 0.00 also counts as zero, and returning early keeps the division
    // by zero from throwing.
    if ((s: BigDecimal).compareTo(zero) == 0) value
    else BsonDecimal128(new Decimal128(v.divide(s, DecimalOperation.DecimalMathContext)))
}
