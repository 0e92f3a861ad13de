/*
 * Sums a group's numbers as decimals: initResult starts an empty result keyed by the group's key,
 * updateResult folds in each number, and resultToBsonNumber emits the total as Decimal128, or
 * nothing if no number arrived.
 */
package ambience.etl.number.decimalops

import monix.reactive.observables.GroupedObservable
import ambience.etl.ETLRecord
import ambience.etl.number.FieldValue._
import ambience.etl.number.MergeOperation.MergeResult
import ambience.etl.number.{MergeOperation, _}
import ambience.etl.ETLStepType
import org.mongodb.scala.bson.{BsonDecimal128, BsonNumber}
import java.math.{BigDecimal => JavaBigDecimal}

case class SumMergeResult(key: ETLRecord, sum: Option[JavaBigDecimal] = None) extends MergeResult

object SumMerge extends MergeOperation[SumMergeResult] with DecimalMerge[SumMergeResult] {
  val stepType: ETLStepType = ETLStepType("number.decimal.SumMerge")

  def updateResult(n: Number, result: SumMergeResult): SumMergeResult = {
    // The first number seeds the sum instead of adding it to zero, and add without a MathContext
    // keeps the sum exact; for example, 2 then 3.5 gives Some(2) then Some(5.5).
    val sum = result.sum match {
      case None          => toBigDecimal(n)
      case Some(currSum) => currSum.add(toBigDecimal(n))
    }
    result.copy(sum = Some(sum))
  }

  def initResult(go: GroupedObservable[ETLRecord, ETLRecord]): SumMergeResult =
    SumMergeResult(key = go.key)

  def resultToBsonNumber(result: SumMergeResult): Option[BsonNumber] = result.sum.map(BsonDecimal128(_))

}
