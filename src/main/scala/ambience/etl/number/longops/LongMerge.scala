package ambience.etl.number.longops

import ambience.bson.BsonETL
import ambience.etl.{ETLRecord, Util}
import ambience.etl.number.MergeOperation.{Info, MergeResult}
import org.mongodb.scala.bson.{BsonInt64, BsonNumber}

trait LongMerge[R <: MergeResult] {
  def resultToBsonNumber(result: R): Option[BsonNumber]
  def buildRecordResult(info: Info, result: R): ETLRecord = {
    val outField = Util.safeFieldName(info.field, "")
    // With no merged value the key record comes back without the output field; otherwise the
    // number is written as a 64-bit long.
    resultToBsonNumber(result).map(
      n => BsonETL.put(result.key, outField, BsonInt64(n.longValue()))
    ).getOrElse(result.key)
  }

  /**
    * Throws an exception if the value is a double or decimal, as only long or integer values are accepted.
    */
  def test(n: BsonNumber): Unit = {
    if (n.isDecimal128 || n.isDouble) {
      throw new RuntimeException("Field value must be long or integer")
    }
  }

}
