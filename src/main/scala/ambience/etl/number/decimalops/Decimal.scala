/*
 * Conversion helpers for steps that treat fields as decimals. toBigDecimal turns numbers into java
 * BigDecimal, and the results are written back as Decimal128; valid accepts every value.
 */
package ambience.etl.number.decimalops

import ambience.bson.BsonETL
import ambience.etl.ETLRecord
import ambience.etl.number.FieldValue
import ambience.etl.number.FieldValue.Number
import org.bson.BsonNumber
import org.mongodb.scala.bson.BsonDecimal128

/** Operations that handle field with `decimal` type.
  */
trait Decimal {

  def toBsonNumber(value: BigDecimal): BsonNumber =
    BsonDecimal128(value.bigDecimal)

  def valid(fieldValue: BsonNumber): Either[String, Unit] = Right(())

  def convertValue(
    field: String,
    doc: ETLRecord,
    value: BsonNumber
  ): ETLRecord = {
    val bv = BsonDecimal128(toBigDecimal(FieldValue.Number(value)))
    BsonETL.put(doc, field, bv)
  }

  def convert: String = "decimal"

  def toBigDecimal(n: Number): java.math.BigDecimal =
    // Doubles go through their decimal string form, so 0.1 stays 0.1 rather than its binary
    // expansion. All other numbers use their Decimal128 value.
    if (n.value.isDouble)
      BigDecimal.valueOf(n.value.doubleValue()).bigDecimal
    else
      n.value.decimal128Value().bigDecimalValue()
}
