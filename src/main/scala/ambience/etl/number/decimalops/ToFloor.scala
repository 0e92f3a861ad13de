/*
 * Defines a decimal step that rounds numbers toward negative infinity and writes them back as BSON
 * Decimal128, with every input accepted.
 */
package ambience.etl.number.decimalops

import ambience.etl.ETLStepType
import ambience.etl.number.RoundingOperation
import org.mongodb.scala.bson.{BsonDecimal128, BsonNumber}

import scala.math.BigDecimal.RoundingMode.RoundingMode

object ToFloor extends RoundingOperation {
  val stepType: ETLStepType = ETLStepType("number.decimal.ToFloor")
  /**
   * FLOOR rounds toward negative infinity, so 2.7 becomes 2 and -2.5 becomes -3.
   */
  val mode: RoundingMode = BigDecimal.RoundingMode.FLOOR
  def operation(value: BigDecimal): BsonNumber = BsonDecimal128(value.bigDecimal)
  // Every number can be floored, so nothing is rejected
  def valid(fieldValue: BsonNumber): Either[String, Unit] = Right(())
}
