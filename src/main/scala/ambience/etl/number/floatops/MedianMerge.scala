/*
 * Collects the numbers of a grouped record stream in a MedianCalculator and reports their median
 * as a BSON double. initResult makes one result per group key, updateResult adds each value, and
 * resultToBsonNumber reads the median at the end.
 */
package ambience.etl.number.floatops

import ambience.etl.ETLRecord
import ambience.etl.ETLStepType
import ambience.etl.number.MedianCalculator
import ambience.etl.number.FieldValue
import ambience.etl.number.MergeOperation
import monix.reactive.observables.GroupedObservable
import org.mongodb.scala.bson.BsonNumber
import org.mongodb.scala.bson.BsonDouble

/**
 * The default argument is evaluated on each construction, so every group gets its own calculator.
 */
case class MedianMergeResult(key: ETLRecord, calculator: MedianCalculator = new MedianCalculator()) extends MergeOperation.MergeResult

object MedianMerge extends MergeOperation[MedianMergeResult] with FloatMerge[MedianMergeResult]  {

  val stepType = ETLStepType("number.float.MedianMerge")

  def updateResult(n: FieldValue.Number, result: MedianMergeResult): MedianMergeResult = {
    test(n.value)
    result.calculator.add(toBigDecimal(n))
    // The calculator is changed in place, so the same result instance is returned and not a copy.
    result
  }

  def initResult(go: GroupedObservable[ETLRecord, ETLRecord]): MedianMergeResult = {
    MedianMergeResult(go.key)
  }

  def resultToBsonNumber(result: MedianMergeResult): Option[BsonNumber] = {
    // Unlike MaxMerge, this has no None case and wraps whatever getMedian yields in Some.
    Some(BsonDouble(testDouble(result.calculator.getMedian().doubleValue)))
  }
}
