/*
 * Folds each group of records into the smallest long value seen in it. initResult starts an empty
 * result keyed by the group, updateResult narrows it with each number, and resultToBsonNumber
 * emits the final value.
 */
package ambience.etl.number.longops

import ambience.etl.ETLRecord
import ambience.etl.ETLStepType
import ambience.etl.number.FieldValue
import ambience.etl.number.MergeOperation
import monix.reactive.observables.GroupedObservable
import org.mongodb.scala.bson.BsonInt64
import org.mongodb.scala.bson.BsonNumber

case class MinMergeResult(key: ETLRecord, min: Option[Long] = None) extends MergeOperation.MergeResult

object MinMerge extends MergeOperation[MinMergeResult] with LongMerge[MinMergeResult] {
  val stepType: ETLStepType                                                = ETLStepType("number.long.MinMerge")
  def updateResult(n: FieldValue.Number, result: MinMergeResult): MinMergeResult =
    // Double and Decimal128 values are rejected with an exception instead of being cut down to a
    // long.
    if (n.value.isDecimal128 || n.value.isDouble)
      throw new RuntimeException("Field value must be integer or long")
    else
      result.copy(min = result.min match {
        case None               => Some(n.value.longValue())
        // The running value stays only if it is strictly smaller; a tie takes the new value, which
        // is the same number. For example, a running 5 and a new 3 gives 3.
        case Some(currMax: Long) =>
          if (currMax < n.value.longValue())
            Some(currMax)
          else
            Some(n.value.longValue())
      })
  def initResult(go: GroupedObservable[ETLRecord, ETLRecord]): MinMergeResult =
    MinMergeResult(go.key)

  /**
   * A group that held no numbers gives None, so no BSON number is produced for it.
   */
  def resultToBsonNumber(result: MinMergeResult): Option[BsonNumber] = result.min.map(BsonInt64(_))
}
