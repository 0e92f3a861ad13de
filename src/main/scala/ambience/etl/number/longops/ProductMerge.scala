/*
 * Folds one numeric field over each record of a group into a running long product, emitted as a
 * BsonInt64. initResult starts each group empty, updateResult checks each value and multiplies it
 * in, and resultToBsonNumber returns None for a group that never received a number.
 */
package ambience.etl.number.longops

import ambience.etl.ETLRecord
import ambience.etl.ETLStepType
import ambience.etl.number.FieldValue.Number
import ambience.etl.number.MergeOperation
import ambience.etl.number.MergeOperation.MergeResult
import monix.reactive.observables.GroupedObservable
import org.mongodb.scala.bson.BsonInt64
import org.mongodb.scala.bson.BsonNumber

case class ProductMergeResult(key: ETLRecord, product: Option[Long] = None) extends MergeResult

/**
  * Calculate the product of a field in all input documents
  */
object ProductMerge
  extends MergeOperation[ProductMergeResult]
    with LongMerge[ProductMergeResult] {

  override val stepType: ETLStepType = ETLStepType("number.long.ProductMerge")

  override def updateResult(n: Number, result: ProductMergeResult): ProductMergeResult = {
    test(n.value)

    val product = result.product match {
      // The first value seeds the product, so a group with no values has no product rather than 1.
      case None => n.value.longValue
      // Values 3 then 4 give 3, then 12; overflow throws instead of wrapping.
      case Some(currSum) => Math.multiplyExact(n.value.longValue, currSum)
    }

    result.copy(product = Some(product))
  }

  override def initResult(go: GroupedObservable[ETLRecord, ETLRecord]): ProductMergeResult =
    ProductMergeResult(go.key)

  override def resultToBsonNumber(result: ProductMergeResult): Option[BsonNumber] = result.product.map(s => BsonInt64(s))
}
