/*
 * Reduces grouped records to the largest long value per group key. Each group starts from
 * initResult with no max, and updateResult raises the max for each number. buildRecordResult from
 * LongMerge then writes the max as Int64 into the output field, or returns the key unchanged when
 * no number was seen.
 */
package ambience.etl.number.longops

import ambience.etl.{ETLRecord, ETLStepType}
import ambience.etl.number.FieldValue.Number
import ambience.etl.number.MergeOperation
import ambience.etl.number.MergeOperation.MergeResult
import monix.reactive.observables.GroupedObservable
import org.mongodb.scala.bson.{BsonInt64, BsonNumber}

case class MaxMergeResult(
                         key: ETLRecord,
                         max: Option[Long] = None
                         ) extends MergeResult

object MaxMerge extends MergeOperation[MaxMergeResult] with LongMerge[MaxMergeResult] {
  override val stepType: ETLStepType = ETLStepType("number.long.MaxMerge")

  /**
    * Keeps the largest long value seen so far; double or decimal values cause an exception.
    */
  override def updateResult(n: Number, result: MaxMergeResult): MaxMergeResult = {
    test(n.value)
    MaxMergeResult(
      result.key,
      result.max match {
        // The first number seen becomes the max, so values 4, 9, 2 give Some(4), Some(9), Some(9).
        case None => Some(n.value.longValue)
        case Some(currMax) =>
          if (currMax < n.value.longValue)
            Some(n.value.longValue())
          else
            Some(currMax)
      }
    )
  }

  override def initResult(go: GroupedObservable[ETLRecord, ETLRecord]): MaxMergeResult = MaxMergeResult(go.key)

  override def resultToBsonNumber(result: MaxMergeResult): Option[BsonNumber] = result.max.map(v => BsonInt64(v))
}
