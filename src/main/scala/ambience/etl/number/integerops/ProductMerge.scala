/*
 * Folds the integer values of one grouped record stream into their product. initResult starts an
 * empty result keyed by the group key, updateResult multiplies in each value, and
 * resultToBsonNumber turns the final product into a BSON 32-bit integer.
 */
package ambience.etl.number.integerops

import ambience.etl.ETLRecord
import ambience.etl.ETLStepType
import ambience.etl.number.FieldValue
import ambience.etl.number.MergeOperation
import monix.reactive.observables.GroupedObservable
import org.mongodb.scala.bson.BsonInt32
import org.mongodb.scala.bson.BsonNumber

case class ProductMergeResult(key: ETLRecord, product: Option[Int] = None) extends MergeOperation.MergeResult

object ProductMerge extends MergeOperation[ProductMergeResult] with IntegerMerge[ProductMergeResult] {
  val stepType: ETLStepType = ETLStepType("number.integer.ProductMerge")
  def updateResult(n: FieldValue.Number, result: ProductMergeResult): ProductMergeResult = {
    test(n.value)
    val product = result.product match {
      case None => n.value.intValue
      // Math.multiplyExact throws ArithmeticException on Int overflow instead of wrapping; values
      // 3 then 4 give Some(3), then Some(12).
      case Some(currSum) => Math.multiplyExact(n.value.intValue, currSum)
    }
    result.copy(product = Some(product))
  }
  def initResult(go: GroupedObservable[ETLRecord, ETLRecord]): ProductMergeResult = ProductMergeResult(go.key)
  /**
   * A group where updateResult never ran keeps None and yields no BSON number.
   */
  def resultToBsonNumber(result: ProductMergeResult): Option[BsonNumber] = result.product.map(n => BsonInt32(n))
}
