/*
 * Declares a curried per-record accumulator and an inserter returning a record transformer.
 */
package ambience.etl
package number
package integerops

trait IntRetainOp {
  def accumulate(field: String)
                (doc: ETLRecord): Unit
  def inserter(resultField: String): ETLRecord => ETLRecord
}
