/*
 * Builds merge output records that hold 32-bit integers, and checks that inputs are integers.
 */
package ambience.etl.number.integerops

import ambience.bson.BsonETL.put
import ambience.etl.number.MergeOperation.{Info, MergeResult}
import ambience.etl.{ETLRecord, Util}
import org.mongodb.scala.bson.{BsonInt32, BsonNumber}

trait IntegerMerge[R <: MergeResult] {

  def resultToBsonNumber(result: R): Option[BsonNumber]

  /**
   * With None from resultToBsonNumber the key record comes back unchanged; otherwise intValue
   * narrows the number before put writes it.
   */
  def buildRecordResult(info: Info, result: R): ETLRecord = {
    val outField = Util.safeFieldName(info.field, "")
    resultToBsonNumber(result)
      .map(n => put(result.key, outField, BsonInt32(n.intValue())))
      .getOrElse(result.key)
  }

  def test(n: BsonNumber): Unit = {
    if (!n.isInt32) {
      throw new RuntimeException(s"Field value must be integer")
    }
  }
}
