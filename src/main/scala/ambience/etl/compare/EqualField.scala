/*
 * Tests two BSON values for equality under the shared BSON ordering, true only when its compare
 * result is 0.
 */
package ambience
package etl
package compare

import ambience.etl.ETLStepType
import com.alvator.bson.Ordering
import org.mongodb.scala.bson.BsonValue

object EqualField extends CompareFieldsStep {
  val stepType: ETLStepType = ETLStepType("compare.EqualField")

  def compare(lhs: BsonValue, rhs: BsonValue): Boolean = Ordering.compare(lhs, rhs) == 0
}
