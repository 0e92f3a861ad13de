/*
 * Runs a two-operand arithmetic step on BSON numbers by converting both to BigDecimal, calling the
 * subclass's BigDecimal operation, and wrapping the answer as Decimal128.
 */
package ambience.etl.number.decimalops

import java.math.{BigDecimal, MathContext}

import ambience.etl.number.FieldValue.Number
import org.bson.BsonNumber
import org.mongodb.scala.bson.BsonDecimal128

object DecimalOperation {
  /**
   * 34 significant digits with HALF_EVEN rounding.
   */
  val DecimalMathContext: MathContext = MathContext.DECIMAL128
}

/**
  * Provides the operations necessary to run an arithmetic operation on Decimal128 values.
  */
trait DecimalOperation extends Decimal {
  val categoryType = "Decimal"
  val DecimalMathContext = DecimalOperation.DecimalMathContext
  def operation(value1: BigDecimal, value2: BigDecimal): BigDecimal
  def operation(value: BsonNumber, fieldValue: BsonNumber): Either[String, BsonNumber] =
    try {
      val d1 = toBigDecimal(Number(value))
      val d2 = toBigDecimal(Number(fieldValue))
      Right(BsonDecimal128(operation(d1, d2)))
    } catch {
      // Any failure, such as division by zero, is printed and returned as Left holding its message
      // instead of being thrown.
      case ex: Throwable =>
        ex.printStackTrace()
        Left(ex.toString)
    }
  def fieldOperation(
    field1Value: BsonNumber,
    field2Value: BsonNumber
  ): Either[String, BsonNumber] =
    operation(field1Value, field2Value)
}
