/*
 * Tracks the smallest decimal seen in each group: initResult starts an empty result under the
 * group's key, updateResult folds in each number, and resultToBsonNumber emits the minimum as a
 * Decimal128, or nothing if no number arrived.
 */
package ambience.etl.number.decimalops

import java.math.{ BigDecimal => JBigDecimal }

import ambience.etl.ETLRecord
import ambience.etl.ETLStepType
import ambience.etl.number.FieldValue.Number
import ambience.etl.number.MergeOperation
import ambience.etl.number.MergeOperation.MergeResult
import monix.reactive.observables.GroupedObservable
import org.mongodb.scala.bson.{ BsonDecimal128, BsonNumber }

case class MinMergeResult(key: ETLRecord, min: Option[JBigDecimal] = None) extends MergeResult

object MinMerge extends MergeOperation[MinMergeResult] with DecimalMerge[MinMergeResult] {

  val stepType: ETLStepType = ETLStepType("number.decimal.MinMerge")

  def updateResult(n: Number, result: MinMergeResult): MinMergeResult =
    result.copy(
      min = result.min match {
        case None => Some(toBigDecimal(n))
        case Some(currMin) =>
          val v = toBigDecimal(n)
          // A compareTo result of -1 means strictly smaller, so ties keep the current minimum:
          // with 2.0 held, an incoming 2.00 compares equal and 2.0 stays.
          if ( v.compareTo(currMin) == -1 ) Some(v) else Some(currMin)
      }
    )

  def initResult(go: GroupedObservable[ETLRecord, ETLRecord]): MinMergeResult = MinMergeResult(go.key)

  def resultToBsonNumber(result: MinMergeResult): Option[BsonNumber] =
    result.min.map(v => BsonDecimal128(v))
}
