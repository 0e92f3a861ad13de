/*
 * Holds a group's key and its running product, None until a number arrives.
 */
package ambience.etl.number.floatops

import ambience.etl.ETLRecord
import ambience.etl.number.MergeOperation.MergeResult

case class ProductMergeResult(key:     ETLRecord,
                              product: Option[Double] = None) extends
  MergeResult
