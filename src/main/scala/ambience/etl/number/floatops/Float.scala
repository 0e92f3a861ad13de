/*
 * A mixin for float steps that stores results as BSON doubles and rejects Decimal128 inputs.
 */
package ambience.etl.number.floatops

import ambience.etl.ETLRecord
import ambience.bson.BsonETL
import org.mongodb.scala.bson.{BsonDouble, BsonNumber}

trait Float {
  def toBsonNumber(value: BigDecimal): BsonNumber = BsonDouble(value.doubleValue)

  /**
   * Integer, long and double fields pass, and only Decimal128 is refused with an error message.
   */
  def valid(fieldValue: BsonNumber): Either[String, Unit] =
    if (fieldValue.isDecimal128)
      Left("Field value must be float, long or integer")
    else
      Right(())

  def convertValue(field: String, doc: ETLRecord, value: BsonNumber): ETLRecord = {
    val bv = BsonDouble(value.doubleValue())
    BsonETL.put(doc, field, bv)
  }

  def convert: String = "double"
}
