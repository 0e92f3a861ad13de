/*
 * Tracks the largest decimal per group: initResult starts an empty result under the group key,
 * updateResult folds in each number, and resultToBsonNumber emits the maximum as Decimal128.
 */
package ambience.etl.number.decimalops

import ambience.etl.{ETLRecord, ETLStepType}
import ambience.etl.number.FieldValue.Number
import ambience.etl.number.MergeOperation
import ambience.etl.number.MergeOperation.MergeResult
import monix.reactive.observables.GroupedObservable
import org.mongodb.scala.bson.{BsonDecimal128, BsonNumber}

case class MaxMergeResult(key: ETLRecord, max: Option[java.math.BigDecimal] = None) extends MergeResult

object MaxMerge extends MergeOperation[MaxMergeResult] with DecimalMerge[MaxMergeResult] {
  def updateResult(n: Number, result: MaxMergeResult): MaxMergeResult = {
    val max = result.max match {
      case None =>
        Some(toBigDecimal(n))
      case Some(currMin) =>
        val v = toBigDecimal(n)
        // compareTo gives -1 only when the stored value is smaller, so 3 stored and 5 arriving
        // yields 5, while 2.0 against 2.00 compares equal and keeps the stored value.
        if (currMin.compareTo(v) == -1) Some(v)
        else Some(currMin)
    }
    result.copy(max = max)
  }

  def initResult(go: GroupedObservable[ETLRecord, ETLRecord]) = MaxMergeResult(go.key)

  override val stepType: ETLStepType = ETLStepType("number.decimal.MaxMerge")

  override def resultToBsonNumber(result: MaxMergeResult): Option[BsonNumber] =
    // A group that never received a number yields None.
    result.max.map(BsonDecimal128(_))
}
