/*
 * Tracks the smallest number in each record group as a Double: initResult seeds each group key
 * with no minimum, updateResult folds in each number, and resultToBsonNumber emits the final
 * value.
 */
package ambience.etl.number.floatops

import ambience.etl.ETLStepType
import ambience.etl.ETLRecord
import ambience.etl.number.FieldValue
import ambience.etl.number.MergeOperation
import ambience.etl.number.MergeOperation._
import monix.reactive.observables.GroupedObservable
import org.mongodb.scala.bson.BsonNumber
import org.mongodb.scala.bson.BsonDouble

case class MinMergeResult(
    key:  ETLRecord,
    min: Option[Double] = None)
    extends MergeResult

object MinMerge extends MergeOperation[MinMergeResult] with FloatMerge[MinMergeResult] {
  val stepType: ETLStepType = ETLStepType("number.float.MinMerge")

  def updateResult(n: FieldValue.Number, result: MinMergeResult): MinMergeResult = {
    test(n.value)
    // keep the current minimum only when it is strictly smaller than the new value
    val min = result.min match {
        // The guard covers both alternatives, so an empty result or a tie takes the new value;
        // with a minimum of 2.0, a 5 keeps 2.0 and a 1 gives 1.0.
        case None | Some(_) if result.min.exists(_ < n.value.doubleValue()) =>
          result.min
        case _ =>
          Some(n.value.doubleValue())
    }
    result.copy(min = min)
  }

  def initResult(go: GroupedObservable[ETLRecord, ETLRecord]): MinMergeResult =
    MinMergeResult(go.key)

  /**
   * A group that saw no numbers yields None.
   */
  def resultToBsonNumber(result: MinMergeResult): Option[BsonNumber] =
    result.min.map(BsonDouble.apply(_))

}
