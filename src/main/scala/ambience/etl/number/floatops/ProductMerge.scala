/*
 * Folds the float numbers of one group into a running Double product and emits it as a
 * BsonDecimal128. initResult starts an empty result keyed by the group's key, updateResult
 * multiplies each number in, and resultToBsonNumber gives None when no number was merged.
 */
package ambience.etl.number.floatops

import ambience.etl.{ ETLRecord, ETLStepType }
import ambience.etl.number.FieldValue.Number
import ambience.etl.number.MergeOperation
import monix.reactive.observables.GroupedObservable
import org.mongodb.scala.bson.{ BsonDecimal128, BsonNumber }

/**
* Compute the grouped product of float number values from GroupedObservables
*/
object ProductMerge extends
  MergeOperation[ProductMergeResult] with FloatMerge     [ProductMergeResult]
{
  val stepType = ETLStepType("number.float.ProductMerge")

  def updateResult(n:      Number,
                   result: ProductMergeResult): ProductMergeResult = {
    test(n.value)

    // The first number seeds the product instead of multiplying by one: values 2.0 then 3.5 give
    // Some(2.0), then Some(7.0).
    val product = result.product match {
      case None            => n.value.doubleValue
      case Some(currSum)   =>
        testDouble(currSum * n.value.doubleValue)
    }

    result.copy(product = Some(product))
  }

  def initResult (go: GroupedObservable[ETLRecord, ETLRecord]):
                  ProductMergeResult =
    ProductMergeResult(go.key)

  def resultToBsonNumber(result: ProductMergeResult):
                         Option[BsonNumber]              =
    result.product map (d => BsonDecimal128(d))
}
