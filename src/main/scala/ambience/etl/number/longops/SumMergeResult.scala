/*
 * Holds the merge state: a group key and a running sum, None until a value arrives.
 */
package ambience.etl.number.longops

import ambience.etl.ETLRecord
import ambience.etl.number.MergeOperation.MergeResult

case class SumMergeResult(key: ETLRecord, sum: Option[Long] = None) extends MergeResult
