/*
 * Averages a group's numbers as decimals. initResult starts an empty result keyed by the group's
 * key, updateResult folds each value into a running sum and count, and resultToBsonNumber divides
 * the sum by the count into a Decimal128. A group that got no values keeps sum None and yields no
 * number.
 */
package ambience.etl.number.decimalops

import ambience.etl.ETLRecord
import ambience.etl.ETLStepType
import ambience.etl.number.FieldValue.Number
import ambience.etl.number.MergeOperation
import monix.reactive.observables.GroupedObservable
import org.mongodb.scala.bson.BsonDecimal128
import org.mongodb.scala.bson.BsonNumber

import scala.math.BigDecimal
import scala.math.BigDecimal.javaBigDecimal2bigDecimal

case class AverageMergeResult(key: ETLRecord, count: Long = 0L, sum: Option[java.math.BigDecimal] = None)
  extends MergeOperation.MergeResult

/** calculate average on grouped values */
object AverageMerge
  extends MergeOperation[AverageMergeResult]
  with DecimalMerge[AverageMergeResult] {
  val stepType: ETLStepType = ETLStepType("number.decimal.AverageMerge")

  /**
   * The first value becomes the sum, later values are added to it exactly, and count rises by one
   * each time. For example, 2, 3 and 7 give sum 12 and count 3.
   */
  def updateResult(n: Number, result: AverageMergeResult): AverageMergeResult = {
    val sum = result.sum match {
      case None          => toBigDecimal(n)
      case Some(currSum) => currSum.add(toBigDecimal(n))
    }
    val count = result.count + 1

    result.copy(
      count = count,
      sum = Some(sum)
    )
  }

  def initResult(go: GroupedObservable[ETLRecord, ETLRecord]): AverageMergeResult =
    AverageMergeResult(key = go.key)

  def resultToBsonNumber(
    result: AverageMergeResult
  ): Option[BsonNumber] =
    // Sum 12 and count 3 give 4; quotients that do not terminate are rounded by
    // DecimalOperation.DecimalMathContext.
    result.sum.map(n =>
      BsonDecimal128(n.divide(BigDecimal(result.count).bigDecimal, DecimalOperation.DecimalMathContext))
    )
}
