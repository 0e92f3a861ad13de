package ambience
package etl
package compare
 
// BSON ordering
import com.alvator.bson.{Ordering => BsonOrdering}

// MongoDB
import org.bson.BsonValue

/**
  * An `ETLStep` that tests for equality between a BSON value
  * in each input record and a fixed constant.  
  * 
  * Building an `Equal` step requires a JSON configuration object
  * with the following fields:
  * 
  * - "field": the name of the field that has the value to test
  * - "value": the value with which to test (can be any JSON value)
  * - "resultField": the name of the field that should receive 
  *   the result of the test (blank means the records pass
  *   through unchanged)
  *   
  * When an `Equal` step runs, it examines each input record.  If
  * the record has a field with the specified name, then it checks
  * for equality with the specified value using the BSON ordering.
  * The result of the comparison (`true` or `false`) is stored in
  * the specified result field.
  * 
  */
object Equal extends ComparisonStep {
  val stepType = ETLStepType("compare.Equal")

  def compare(field: BsonValue, test: BsonValue): Boolean = {
    // Equality is decided by the BSON ordering, so two values count as equal whenever that
    // ordering ranks them the same, even if their BSON types differ.
    BsonOrdering.compare(field, test) == 0
  }
}
