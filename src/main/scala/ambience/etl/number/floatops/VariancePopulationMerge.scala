/*
 * Computes the population variance of a numeric field within each group of records. initResult
 * opens one result per group key. updateResult passes each value through test and adds it, as a
 * BigDecimal, to that result's calculator. resultToBsonNumber reads the variance out as a BSON
 * double.
 */
package ambience.etl.number.floatops

import ambience.etl.ETLRecord
import ambience.etl.ETLStepType
import ambience.etl.number.FieldValue
import ambience.etl.number.MergeOperation
import monix.reactive.observables.GroupedObservable
import org.mongodb.scala.bson.BsonDouble
import org.mongodb.scala.bson.BsonNumber

object VariancePopulationMerge
    extends MergeOperation[VariancePopulationMergeResult]
    with FloatMerge[VariancePopulationMergeResult] {
  override val stepType = ETLStepType("number.float.VariancePopulationMerge")

  override def updateResult(
    n: FieldValue.Number,
    result: VariancePopulationMergeResult,
  ): VariancePopulationMergeResult = {
    test(n.value)
    // The same result instance is returned, so the values gather in its calculator rather than in
    // a new copy.
    result.calculator.add(toBigDecimal(n))
    result
  }

  override def initResult(
    go: GroupedObservable[ETLRecord, ETLRecord]
  ): VariancePopulationMergeResult =
    VariancePopulationMergeResult(go.key)

  override def resultToBsonNumber(
    result: VariancePopulationMergeResult
  ): Option[BsonNumber] =
    // This always yields Some, and the variance is converted to a Double and passed through
    // testDouble before wrapping.
    Some(BsonDouble(testDouble(result.calculator.getVariancePopulation().doubleValue)))
}
