/*
 * Pairs the group key with a variance accumulator; the default argument builds a fresh calculator
 * for every instance.
 */
package ambience.etl.number.floatops

import ambience.etl.ETLRecord
import ambience.etl.number.MergeOperation.MergeResult
import ambience.etl.number.VarianceCalculator

case class StandardDeviationSampleMergeResult(
    key:        ETLRecord,
    calculator: VarianceCalculator = new VarianceCalculator
) extends MergeResult
