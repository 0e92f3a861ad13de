/*
 * Pairs a group's key with the variance calculator that collects its values, creating a fresh
 * calculator for each result by default.
 */
package ambience.etl.number.decimalops

import ambience.etl.number.MergeOperation.MergeResult
import ambience.etl.number.VarianceCalculator
import ambience.etl.ETLRecord

case class StandardDeviationSampleMergeResult(key: ETLRecord, calculator: VarianceCalculator = VarianceCalculator())
    extends MergeResult
