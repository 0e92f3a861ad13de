/*
 * Holds a group's key and its running product, which stays None until the first number arrives.
 */
package ambience.etl.number.decimalops

import ambience.etl.ETLRecord
import ambience.etl.number.MergeOperation.MergeResult

case class ProductMergeResult(key: ETLRecord, product: Option[java.math.BigDecimal] = None) extends MergeResult
