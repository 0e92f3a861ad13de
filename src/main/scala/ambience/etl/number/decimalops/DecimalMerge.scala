/*
 * Builds one output record from a merge result by writing its number as Decimal128 under a field
 * name derived from info.field into result.key. Subclasses supply only the conversion from result
 * to number.
 */
package ambience.etl.number.decimalops

import ambience.bson.BsonETL
import ambience.etl.ETLRecord
import ambience.etl.Util.safeFieldName
import ambience.etl.number.MergeOperation.{Info, MergeResult}
import org.bson.BsonNumber

import org.mongodb.scala.bson.{BsonDecimal128, BsonNull}

trait DecimalMerge[R <: MergeResult] extends Decimal {
  def resultToBsonNumber(result: R): Option[BsonNumber]
  def buildRecordResult(info: Info, result: R): ETLRecord = {
    val outField = safeFieldName(info.field, "")
    resultToBsonNumber(result)
      .map(_.decimal128Value()) match {
      case Some(v) => BsonETL.put(result.key, outField, BsonDecimal128(v))
      // A result with no number still writes the field, as null.
      case _ => BsonETL.put(result.key, outField, BsonNull())
    }
  }
}
