/*
 * Declares a per-record accumulate hook and a record-rewriting inserter factory.
 */
package ambience.etl.number.decimalops

import ambience.etl.ETLRecord

trait DecimalRetainOp {

  def accumulate(field: String)(doc: ETLRecord): Unit

  def inserter(resultField: String): ETLRecord => ETLRecord

}
