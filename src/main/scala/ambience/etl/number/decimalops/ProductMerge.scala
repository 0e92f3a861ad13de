/*
 * Multiplies a group's numbers into one Decimal128 product: initResult starts it empty,
 * updateResult folds in each number, and resultToBsonNumber emits it, or None if no number was
 * folded in.
 */
package ambience.etl.number.decimalops

import ambience.etl.number.FieldValue.Number
import ambience.etl.number.MergeOperation
import ambience.etl.{ETLRecord, ETLStepType}
import monix.reactive.observables.GroupedObservable
import org.mongodb.scala.bson.{BsonDecimal128, BsonNumber}

object ProductMerge extends MergeOperation[ProductMergeResult] with DecimalMerge[ProductMergeResult] {
  override val stepType: ETLStepType = ETLStepType("number.decimal.ProductMerge")

  override def updateResult(n: Number, result: ProductMergeResult): ProductMergeResult = {
    val product = result.product match {
      // The first number becomes the product as it is; the numbers 2, 3 and 4 give 2, then 6, then
      // 24.
      case None          => toBigDecimal(n)
      case Some(currSum) => currSum.multiply(toBigDecimal(n))
    }
    result.copy(product = Some(product))
  }

  override def initResult(go: GroupedObservable[ETLRecord, ETLRecord]): ProductMergeResult = ProductMergeResult(go.key)

  override def resultToBsonNumber(result: ProductMergeResult): Option[BsonNumber] = result.product.map(d => BsonDecimal128(d))
}
