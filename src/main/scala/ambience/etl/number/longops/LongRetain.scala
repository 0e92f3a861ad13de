/*
 * Declares how to accumulate a field across records and how to insert the result into a named
 * field.
 */
package ambience.etl.number.longops

import ambience.etl.ETLRecord

trait LongRetainOp {
  def accumulate(field: String)(doc: ETLRecord): Unit
  def inserter(resultField: String): ETLRecord=>ETLRecord
}
