/*
 * Lifts a plain Int operation to BSON numbers, answering Left with a message when a checked
 * operand is not Int32.
 */
package ambience.etl.number.integerops

import org.mongodb.scala.bson.{BsonInt32, BsonNumber}

trait IntegerOperation {
  val categoryType = "Integer"

  def operation(value1: Int, value2: Int): Int

  /**
   * Only fieldValue is checked; value goes through intValue as is.
   */
  def operation(value: BsonNumber, fieldValue: BsonNumber): Either[String, BsonNumber] = {
    if (fieldValue.isInt32) {
      Right(BsonInt32(operation(value.intValue, fieldValue.intValue)))
    } else {
      Left("Field value must be float, long or integer")
    }
  }

  /**
   * Checks field1 here and field2 in the call it makes; Max of 3 and 5 gives Right(5).
   */
  def fieldOperation(field1Value: BsonNumber, field2Value: BsonNumber): Either[String, BsonNumber] =
    if (field1Value.isInt32) {
      operation(field1Value, field2Value)
    } else {
      Left("Field value must be float, long or integer")
    }
}
