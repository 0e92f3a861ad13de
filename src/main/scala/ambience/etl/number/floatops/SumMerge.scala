/*
 * Sums the numeric values of one grouped record stream into a double: initResult starts each group
 * with no sum, updateResult folds in each number, and resultToBsonNumber turns the total into a
 * BSON value.
 */
package ambience.etl.number
package floatops

import ambience.etl.{ETLRecord, ETLStepType}
import ambience.etl.number.MergeOperation.MergeResult
import monix.reactive.observables.GroupedObservable
import org.mongodb.scala.bson.{BsonDouble, BsonNumber}

case class SumMergeResult(key: ETLRecord, sum: Option[Double] = None)
    extends MergeResult

object SumMerge
    extends MergeOperation[SumMergeResult]
    with FloatMerge[SumMergeResult] {

  val stepType: ETLStepType = ETLStepType("number.float.SumMerge")

  def updateResult(n: FieldValue.Number, result: SumMergeResult) = {
    test(n.value)

    // The first number becomes the sum as is; later ones are added to it, so Some(1.5) plus 2
    // gives Some(3.5), and that total is passed through testDouble.
    val sum: Double = result.sum match {
      case None =>
        n.value.doubleValue()
      case Some(currSum) =>
        testDouble(currSum + n.value.doubleValue)
    }

    result.copy(sum = Some(sum))
  }

  def initResult(go: GroupedObservable[ETLRecord, ETLRecord]): SumMergeResult =
    SumMergeResult(go.key)

  def resultToBsonNumber(result: SumMergeResult): Option[BsonNumber] =
    // A group that never reached updateResult keeps sum as None, so no BsonNumber is produced.
    result.sum.map(BsonDouble(_))

}
