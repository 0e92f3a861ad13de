/*
 * Merges grouped records by key into a population standard deviation. initResult starts each group
 * with its key and an empty VarianceCalculator, updateResult feeds each checked number into that
 * calculator, and resultToBsonNumber reads the deviation out as a BsonDouble.
 */
package ambience.etl.number.floatops

import ambience._
import ambience.etl._
import ambience.etl.number.{FieldValue, VarianceCalculator}
import etl.number.MergeOperation
import org.mongodb.scala.bson.{BsonDouble, BsonNumber}
import monix.reactive.observables.GroupedObservable

/**
 * The default argument is evaluated on each construction, so every group gets its own calculator
 * and groups never share sums.
 */
case class StandardDeviationPopulationMergeResult(key: ETLRecord, calculator: VarianceCalculator = new VarianceCalculator()) extends MergeOperation.MergeResult

/**
  * ETL step that merges by key and calculates the standard deviation for the population of a [[ambience.etl.Feature]].
  *
  * For more information see the
  * [[ambience.etl.number.MergeOperation MergeOperation]] documentation.
  */
object StandardDeviationPopulationMerge extends MergeOperation[StandardDeviationPopulationMergeResult] with FloatMerge[StandardDeviationPopulationMergeResult] {

  @inline val stepType = ETLStepType("number.float.StandardDeviationPopulationMerge")

  def updateResult(n: FieldValue.Number, result: StandardDeviationPopulationMergeResult): StandardDeviationPopulationMergeResult = {
    test(n.value)
    result.calculator.add(toBigDecimal(n))
    // Returns the same instance, mutated in place, not a copy.
    result
  }

  def initResult(go: GroupedObservable[ETLRecord, ETLRecord]): StandardDeviationPopulationMergeResult =
    StandardDeviationPopulationMergeResult(go.key)

  def resultToBsonNumber(result: StandardDeviationPopulationMergeResult): Option[BsonNumber] =
    // This always yields Some.
    Some(BsonDouble(testDouble(result.calculator.getSDPopulation().doubleValue)))

}
