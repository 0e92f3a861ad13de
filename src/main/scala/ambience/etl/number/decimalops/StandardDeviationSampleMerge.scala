/*
 * Computes a sample standard deviation over each group's numbers: initResult starts a result for
 * each group key, updateResult adds every value to that result's calculator, and
 * resultToBsonNumber reads the deviation out as a Decimal128.
 */
package ambience.etl.number.decimalops

import ambience.etl.number._
import ambience.etl.{ETLRecord, ETLStepType}
import monix.reactive.observables.GroupedObservable
import org.bson.{BsonNumber => JBsonNumber}
import org.mongodb.scala.bson.BsonDecimal128

object StandardDeviationSampleMerge
    extends MergeOperation[StandardDeviationSampleMergeResult]
    with DecimalMerge[StandardDeviationSampleMergeResult] {
  val stepType: ETLStepType = ETLStepType("number.decimal.StandardDeviationSampleMerge")
  def updateResult(
      n: FieldValue.Number,
      result: StandardDeviationSampleMergeResult
  ): StandardDeviationSampleMergeResult = {
    // Mutates the calculator in place, so returning the same result object carries all values
    // added so far forward.
    result.calculator.add(toBigDecimal(n))
    result
  }
  def initResult(
      go: GroupedObservable[ETLRecord, ETLRecord]
  ): StandardDeviationSampleMergeResult =
    StandardDeviationSampleMergeResult(key = go.key)
  def resultToBsonNumber(
      result: StandardDeviationSampleMergeResult
  ): Option[JBsonNumber] =
    // When the calculator gives no deviation, no number is produced.
    result.calculator.getSDSample().map[JBsonNumber](BsonDecimal128(_))
}
