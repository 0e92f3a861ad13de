/*
 * Declares a decimal rounding step with ceiling mode whose operation wraps the value it is given,
 * unchanged, as Decimal128, and whose check accepts every field value.
 */
package ambience.etl.number.decimalops

import ambience.etl.number.RoundingOperation
import ambience.etl.ETLStepType
import org.mongodb.scala.bson._

import scala.math.BigDecimal.RoundingMode

object ToCeiling extends RoundingOperation {
  val stepType: ETLStepType = ETLStepType("number.decimal.ToCeiling")

  val mode: RoundingMode.RoundingMode = RoundingMode.CEILING

  def operation(value: BigDecimal): BsonNumber = BsonDecimal128(value.bigDecimal)

  def valid(fieldValue: BsonNumber): Either[String, Unit] = Right(())

}
