/*
 * Retain-step contract: accumulate takes each record's field, inserter writes the result.
 */
package ambience.etl.number.floatops

import ambience.etl.ETLRecord

trait FloatRetainOp {

  def accumulate(field: String)(doc: ETLRecord): Unit

  def inserter(resultField: String): ETLRecord => ETLRecord

}
