/*
 * Computes a per-group decimal median by feeding every number into a mutable calculator held in
 * the result, which is read once when the result is converted to Decimal128.
 */
package ambience.etl.number.decimalops

import ambience.etl.{ETLRecord, ETLStepType}
import ambience.etl.number.FieldValue.Number
import ambience.etl.number.{MedianCalculator, MergeOperation}
import ambience.etl.number.MergeOperation.MergeResult
import monix.reactive.observables.GroupedObservable

import org.mongodb.scala.bson.{BsonDecimal128, BsonNumber}

/**
 * The default argument is evaluated on each construction, so every group gets its own calculator
 * rather than sharing one.
 */
case class MedianMergeResult(key: ETLRecord, calculator: MedianCalculator = new MedianCalculator) extends MergeResult

object MedianMerge extends MergeOperation[MedianMergeResult] with DecimalMerge[MedianMergeResult] {

  // The calculator is mutable, so the same result instance is returned
  def updateResult(n: Number, result: MedianMergeResult): MedianMergeResult = {
    result.calculator.add(toBigDecimal(n))
    result
  }

  def initResult(go: GroupedObservable[ETLRecord, ETLRecord]): MedianMergeResult = {
    MedianMergeResult(go.key)
  }

  override val stepType: ETLStepType = ETLStepType("number.decimal.MedianMerge")

  override def resultToBsonNumber(result: MedianMergeResult): Option[BsonNumber] =
    // Unlike the maximum, this is always Some, even for a group that added no values.
    Some(BsonDecimal128(result.calculator.getMedian()))
}
