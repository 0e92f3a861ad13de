/*
 * Computes the population variance of decimal numbers within each group. initResult gives each
 * group key a result holding a fresh calculator, updateResult feeds each number into that
 * calculator as a BigDecimal, and resultToBsonNumber emits the final variance as Decimal128.
 */
package ambience.etl.number.decimalops

import ambience.etl.number.MergeOperation.MergeResult
import ambience.etl.number.{FieldValue, MergeOperation, VarianceCalculator}
import ambience.etl.{ETLRecord, ETLStepType}
import monix.reactive.observables.GroupedObservable
import org.mongodb.scala.bson.{BsonDecimal128, BsonNumber}

case class VarianceMergePopulationResult(key: ETLRecord, calculator: VarianceCalculator = new VarianceCalculator())
  extends MergeResult

object VariancePopulationMerge extends MergeOperation[VarianceMergePopulationResult] with DecimalMerge[VarianceMergePopulationResult] {
  val stepType: ETLStepType = ETLStepType("number.decimal.VariancePopulationMerge")
  def updateResult(n: FieldValue.Number, result: VarianceMergePopulationResult): VarianceMergePopulationResult = {
    result.calculator.add(toBigDecimal(n))
    // The calculator is changed in place, so the same result instance is passed on rather than a
    // new copy.
    result
  }
  def initResult(go: GroupedObservable[ETLRecord, ETLRecord]): VarianceMergePopulationResult = VarianceMergePopulationResult(go.key)
  def resultToBsonNumber(result: VarianceMergePopulationResult): Option[BsonNumber] = Some(BsonDecimal128(result.calculator.getVariancePopulation()))
}
