/*
 * Shared helpers for float merge steps. A subclass supplies `resultToBsonNumber`, and
 * `buildRecordResult` writes that value under `result.key` as a double, or as null when there is
 * none.
 */
package ambience.etl.number.floatops

import ambience.bson.BsonETL
import ambience.etl.{ETLRecord, Util}
import ambience.etl.number.FieldValue.Number
import ambience.etl.number.MergeOperation.{Info, MergeResult}
import org.mongodb.scala.bson.{BsonDouble, BsonNull, BsonNumber}

trait FloatMerge[R <: MergeResult] {

  def resultToBsonNumber(result: R): Option[BsonNumber]

  def buildRecordResult(info: Info, result: R): ETLRecord = {
    val outField = Util.safeFieldName(info.field, "")
    resultToBsonNumber(result).map(_.doubleValue) match {
      case None    => BsonETL.put(result.key, outField, BsonNull())
      case Some(v) => BsonETL.put(result.key, outField, BsonDouble(v))
    }
  }

  def test(n: BsonNumber): Unit = {
    if (n.isDecimal128) {
      throw new RuntimeException("Field value (decimal128) must be float, long or integer")
    }
  }

  /**
   * `valueOf` goes through the double's shortest decimal string, so 0.1 becomes exactly 0.1, not
   * its binary expansion.
   */
  def toBigDecimal(n: Number): java.math.BigDecimal = {
    if (n.value.isDouble) {
      BigDecimal.valueOf(n.value.doubleValue()).bigDecimal
    } else {
      n.value.decimal128Value().bigDecimalValue()
    }
  }

}
