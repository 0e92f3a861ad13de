/*
 * Pairs a group key with its own VarianceCalculator; the default argument builds a fresh one for
 * each instance.
 */
package ambience.etl.number.floatops

import ambience.etl.ETLRecord
import ambience.etl.number.{MergeOperation, VarianceCalculator}

case class VarianceSampleMergeResult(
  key: ETLRecord,
  calculator: VarianceCalculator = VarianceCalculator(),
)
    extends MergeOperation.MergeResult
