/*
 * Sums integer values per group: each group starts from its key with no sum, values are added with
 * overflow checking, and the total is emitted as a 32-bit BSON integer.
 */
package ambience.etl.number.integerops

import ambience.etl.{ETLRecord, ETLStepType}
import ambience.etl.number.FieldValue.Number
import ambience.etl.number.MergeOperation.MergeResult
import ambience.etl.number.MergeOperation
import monix.reactive.observables.GroupedObservable
import org.mongodb.scala.bson.{BsonInt32, BsonNumber}

case class SumMergeResult(
    key: ETLRecord,
    sum: Option[Int] = None
) extends MergeResult

object SumMerge extends MergeOperation[SumMergeResult] with IntegerMerge[SumMergeResult] {
  override val stepType: ETLStepType = ETLStepType("number.integer.SumMerge")

  override def updateResult(n: Number, result: SumMergeResult): SumMergeResult = {
    test(n.value)
    val sum = result.sum match {
      // The first value seeds the sum; later additions throw ArithmeticException beyond Int range,
      // e.g. 2147483647 + 1.
      case None => n.value.intValue()
      case Some(currSum) => Math.addExact(n.value.intValue(), currSum)
    }
    result.copy(sum = Some(sum))
  }

  override def initResult(go: GroupedObservable[ETLRecord, ETLRecord]): SumMergeResult = {
    SumMergeResult(key = go.key)
  }

  override def resultToBsonNumber(result: SumMergeResult): Option[BsonNumber] = {
    // A group that never received a value yields None.
    result.sum.map(BsonInt32(_))
  }
}
