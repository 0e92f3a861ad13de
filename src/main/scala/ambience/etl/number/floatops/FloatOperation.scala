/*
 * Binary float arithmetic over BSON numbers, with the BigDecimal `operation` supplied by each
 * step. The BSON overload rejects a decimal128 left side, lifts both sides to BigDecimal, applies
 * the step and returns a double or an error message. `fieldOperation` applies the same check to
 * the right side first.
 */
package ambience.etl.number.floatops

import org.mongodb.scala.bson.{BsonDouble, BsonNumber}

trait FloatOperation {
  self =>

  def operation(value1: java.math.BigDecimal, value2: java.math.BigDecimal): java.math.BigDecimal

  val categoryType = "Float"

  val FloatMathContext = FloatOperation.FloatMathContext

  def operation(lhs: BsonNumber, rhs: BsonNumber): Either[String, BsonNumber] = {
    if (lhs.isDecimal128) {
      return Left("Field value must be float, long or integer")
    }
    val lhsValue = if (lhs.isDouble) {
      java.math.BigDecimal.valueOf(lhs.doubleValue())
    } else {
      lhs.decimal128Value().bigDecimalValue()
    }
    val rhsValue = if (rhs.isDouble) {
      java.math.BigDecimal.valueOf(rhs.doubleValue())
    } else {
      rhs.decimal128Value().bigDecimalValue()
    }
    val result = operation(lhsValue, rhsValue).doubleValue()
    // A result beyond double range, such as 1e308 times 10, turns into infinity and is reported as
    // an error rather than stored.
    if (result.isInfinity) {
      Left("float overflow")
    } else {
      Right(BsonDouble(result))
    }
  }

  def fieldOperation(lhs: BsonNumber, rhs: BsonNumber): Either[String, BsonNumber] = {
    if (rhs.isDecimal128) {
      return Left("Field value must be float, long or integer")
    }
    self.operation(lhs, rhs)
  }

}

object FloatOperation {

  val FloatMathContext = java.math.MathContext.DECIMAL64

}
