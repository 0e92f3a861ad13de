/*
 * Computes the sample standard deviation of float values within each group of records. Each group
 * starts with a result holding its key, and each incoming number is converted to BigDecimal and
 * added to that result's VarianceCalculator. At the end, the result is turned into a
 * BsonDecimal128.
 */
package ambience.etl.number.floatops

import ambience.etl.{ETLRecord, ETLStepType}
import ambience.etl.number.FieldValue.Number
import ambience.etl.number.MergeOperation
import monix.reactive.observables.GroupedObservable
import org.mongodb.scala.bson.{BsonDecimal128, BsonNumber}

object StandardDeviationSampleMerge
    extends MergeOperation[StandardDeviationSampleMergeResult]
    with FloatMerge[StandardDeviationSampleMergeResult] {

  override val stepType: ETLStepType = ETLStepType("number.float.StandardDeviationSampleMerge")

  override def updateResult(
      n:      Number,
      result: StandardDeviationSampleMergeResult
  ): StandardDeviationSampleMergeResult = {
    test(n.value) // just test the field
    // The calculator is mutated in place, so returning the same result object carries the
    // accumulated values forward.
    result.calculator.add(toBigDecimal(n))
    result
  }

  override def initResult(go:      GroupedObservable[ETLRecord, ETLRecord]): StandardDeviationSampleMergeResult =
    StandardDeviationSampleMergeResult(go.key)

  override def resultToBsonNumber(result: StandardDeviationSampleMergeResult): Option[BsonNumber] =
    // Yields None whenever the calculator reports no sample deviation.
    result.calculator.getSDSample().map(BsonDecimal128(_))
}
