/*
 * Supplies CEILING as the rounding mode, turns a rounded BigDecimal into a BsonDouble, and refuses
 * Decimal128 field values in valid.
 */
package ambience.etl.number
package floatops

import ambience.etl.ETLStepType
import org.mongodb.scala.bson.{BsonDouble, BsonNumber}
import scala.math.BigDecimal.RoundingMode.{CEILING, RoundingMode}

object ToCeiling extends RoundingOperation {

  val stepType: ETLStepType = ETLStepType("number.float.ToCeiling")

  val mode: RoundingMode = CEILING

  def operation(value: BigDecimal): BsonNumber = BsonDouble(value.doubleValue)

  def valid(fieldValue: BsonNumber): Either[String, Unit] =
    // Only Decimal128 is refused; doubles, longs and integers return Right.
    if (fieldValue.isDecimal128)
      Left("Field value must be float, long or integer")
    else
      Right(())

}
