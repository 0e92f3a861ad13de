/*
 * Combines two BSON numbers as longs through the abstract Long operation. A non-integer field
 * value gives a Left message rather than an exception.
 */
package ambience.etl.number.longops

import org.mongodb.scala.bson.{BsonInt64, BsonNumber}

trait LongOperation {
  val categoryType = "Long"

  def operation(value1: Long, value2: Long): Long

  def operation(value: BsonNumber, fieldValue: BsonNumber): Either[String, BsonNumber] =
    if (!fieldValue.isInt32 && !fieldValue.isInt64)
      Left("Field value must be long or integer")
    else
      Right(BsonInt64(operation(value.longValue(), fieldValue.longValue())))

  /**
   * Checks field1Value here, and the delegated call checks field2Value, so both fields must be
   * int32 or int64.
   */
  def fieldOperation(field1Value: BsonNumber, field2Value: BsonNumber): Either[String, BsonNumber] =
    if (!field1Value.isInt32 && !field1Value.isInt64)
      Left("Field value must be long or integer")
    else
      operation(field1Value, field2Value)
}
