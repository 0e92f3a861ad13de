/*
 * Computes the smallest int32 value for each grouped record key: initResult starts each group
 * empty, updateResult folds in each number, and resultToBsonNumber reports the final minimum.
 */
package ambience.etl.number.integerops

import ambience.etl.ETLRecord
import ambience.etl.ETLStepType
import ambience.etl.number.FieldValue.Number
import ambience.etl.number.MergeOperation
import monix.reactive.observables.GroupedObservable
import org.mongodb.scala.bson.BsonNumber

case class MinMergeResult(
    key: ETLRecord,
    min: Option[BsonNumber] = None
) extends MergeOperation.MergeResult

object MinMerge extends MergeOperation[MinMergeResult] with IntegerMerge[MinMergeResult] {
  val stepType = ETLStepType("number.integer.MinMerge")

  def updateResult(n: Number, result: MinMergeResult): MinMergeResult = {
    test(n.value)
    // Non-int32 values abort the merge with an exception instead of being skipped.
    if (!n.value.isInt32) throw new RuntimeException("Field value must be integer")
    val min = result.min match {
      case None => Some(n.value)
      // Keeps the stored value only when strictly smaller, so stored 3 with incoming 5 stays 3,
      // while stored 5 with incoming 3 becomes 3.
      case Some(currMax) if currMax.intValue < n.value.intValue => Some(currMax)
      case _ => Some(n.value)
    }
    result.copy(min = min)
  }

  def initResult(go: GroupedObservable[ETLRecord, ETLRecord]): MinMergeResult = MinMergeResult(
    key = go.key
  )

  /**
   * None when the group supplied no numbers.
   */
  def resultToBsonNumber(result: MinMergeResult): Option[BsonNumber] = result.min
}
