/*
 * Computes the sample variance of a numeric field within each group of records. initResult opens
 * one result per group key, and updateResult tests each value and adds it, as a BigDecimal, to
 * that result's calculator. resultToBsonNumber emits the variance as a BSON double only when the
 * calculator offers one.
 */
package ambience.etl.number.floatops

import ambience.etl.ETLRecord
import ambience.etl.ETLStepType
import ambience.etl.number.FieldValue
import ambience.etl.number.MergeOperation
import monix.reactive.observables.GroupedObservable
import org.mongodb.scala.bson.BsonDouble
import org.mongodb.scala.bson.BsonNumber

object VarianceSampleMerge
    extends MergeOperation[VarianceSampleMergeResult]
    with FloatMerge[VarianceSampleMergeResult] {
  override val stepType = ETLStepType("number.float.VarianceSampleMerge")

  override def updateResult(
    n: FieldValue.Number,
    result: VarianceSampleMergeResult,
  ): VarianceSampleMergeResult = {
    test(n.value)
    // The result is returned unchanged, so the accumulation lives in its calculator.
    result.calculator.add(toBigDecimal(n))
    result
  }

  override def initResult(
    go: GroupedObservable[ETLRecord, ETLRecord]
  ): VarianceSampleMergeResult =
    VarianceSampleMergeResult(go.key)

  override def resultToBsonNumber(
    result: VarianceSampleMergeResult
  ): Option[BsonNumber] = {
    // When getVarianceSample gives None, no number is produced for the group.
    result.calculator.getVarianceSample().map { v => BsonDouble(testDouble(v.doubleValue)) }
  }
}
