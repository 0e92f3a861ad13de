/*
 * Computes a population standard deviation per record group: each group gets a calculator keyed by
 * its group key, every decimal value is fed into it, and the result is written as BSON Decimal128.
 */
package ambience.etl.number.decimalops

import ambience.etl.number.{FieldValue, MergeOperation, VarianceCalculator}
import ambience.etl.number.MergeOperation.MergeResult
import ambience.etl.{ETLRecord, ETLStepType}
import monix.reactive.observables.GroupedObservable
import org.mongodb.scala.bson.{BsonDecimal128, BsonNumber}

/**
 * The default argument gives each result its own calculator, so groups never share accumulated
 * values.
 */
case class StandardDeviationPopulationMergeResult(key: ETLRecord, calculator: VarianceCalculator = new VarianceCalculator) extends MergeResult

object StandardDeviationPopulationMerge
    extends MergeOperation[StandardDeviationPopulationMergeResult]
    with DecimalMerge[StandardDeviationPopulationMergeResult] {
  override val stepType: ETLStepType = ETLStepType("number.decimal.StandardDeviationPopulationMerge")

  override def updateResult(
      n: FieldValue.Number,
      result: StandardDeviationPopulationMergeResult
  ): StandardDeviationPopulationMergeResult = {
    // Mutates the calculator in place and returns the same object.
    result.calculator.add(toBigDecimal(n))
    result
  }

  override def initResult(
      go: GroupedObservable[ETLRecord, ETLRecord]
  ): StandardDeviationPopulationMergeResult = StandardDeviationPopulationMergeResult(go.key)

  override def resultToBsonNumber(
      result: StandardDeviationPopulationMergeResult
  ): Option[BsonNumber] =
    // Always yields Some.
    Some(BsonDecimal128(result.calculator.getSDPopulation()))
}
