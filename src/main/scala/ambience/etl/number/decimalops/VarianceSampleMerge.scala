/*
 * Folds each record group's numbers into a variance calculator through initResult and
 * updateResult, then emits the sample variance as a Decimal128.
 */
package ambience.etl.number.decimalops

import ambience.etl.ETLRecord
import ambience.etl.ETLStepType
import ambience.etl.number.FieldValue
import ambience.etl.number.MergeOperation
import ambience.etl.number.VarianceCalculator
import monix.reactive.observables.GroupedObservable
import org.mongodb.scala.bson.BsonDecimal128
import org.mongodb.scala.bson.BsonNumber

/**
 * The default builds a fresh calculator for each instance, so groups never share sums.
 */
case class VarianceSamplenMergeResult(
  key: ETLRecord,
  calculator: VarianceCalculator = new VarianceCalculator()
) extends MergeOperation.MergeResult

object VarianceSampleMerge
    extends MergeOperation[VarianceSamplenMergeResult]
    with DecimalMerge[VarianceSamplenMergeResult] {
  val stepType: ETLStepType = ETLStepType("number.decimal.VarianceSampleMerge")
  /**
   * Mutates the calculator in place and returns the same result object.
   */
  def updateResult(n: FieldValue.Number, result: VarianceSamplenMergeResult): VarianceSamplenMergeResult = {
    result.calculator.add(toBigDecimal(n))
    result
  }
  def initResult(go: GroupedObservable[ETLRecord, ETLRecord]): VarianceSamplenMergeResult =
    VarianceSamplenMergeResult(go.key)
  /**
   * When the calculator yields None, no BSON number is produced.
   */
  def resultToBsonNumber(result: VarianceSamplenMergeResult): Option[BsonNumber] =
    result.calculator.getVarianceSample().map(BsonDecimal128(_))
}
