/*
 * Sums a group's long values into a SumMergeResult, starting from an empty sum keyed by the group.
 * It then converts the total to BSON.
 */
package ambience.etl.number.longops

import ambience.etl.{ETLRecord, ETLStepType}
import ambience.etl.number.FieldValue.Number
import ambience.etl.number.MergeOperation
import monix.reactive.observables.GroupedObservable
import org.mongodb.scala.bson.{BsonInt64, BsonNumber}

object SumMerge extends MergeOperation[SumMergeResult] with LongMerge[SumMergeResult] {
  override val stepType: ETLStepType = ETLStepType("number.long.SumMerge")

  override def updateResult(n: Number, result: SumMergeResult): SumMergeResult = {
    // test runs before the value is read into the sum.
    test(n.value)
    // With values 5 then 7, the sum goes from None to Some(5) to Some(12). On overflow, addExact
    // throws ArithmeticException.
    val sum = result.sum match {
      case None =>
        n.value.longValue()
      case Some(currSum) =>
        java.lang.Math.addExact(n.value.longValue(), currSum)
    }
    result.copy(sum = Some(sum))
  }

  override def initResult(go: GroupedObservable[ETLRecord, ETLRecord]): SumMergeResult = SumMergeResult(go.key)

  /**
   * A group with no values yields None.
   */
  override def resultToBsonNumber(result: SumMergeResult): Option[BsonNumber] = result.sum.map(s => BsonInt64(s))
}
