/*
 * Two comparison steps, each tagged with its own step type, test a field value against a test
 * value by the sign of the BSON ordering's compare result.
 */
package ambience
package etl
package compare

import ambience.etl.ETLStepType
import com.alvator.bson.Ordering
import org.mongodb.scala.bson.BsonValue

object LessThan extends ComparisonStep {
  val stepType: ETLStepType = ETLStepType("compare.LessThan")

  def compare(field: BsonValue, test: BsonValue): Boolean = Ordering.compare(field, test) < 0
}

/**
 * This differs from LessThan only on ties: a compare result of 0 gives true here and false there,
 * while -1 gives true in both.
 */
object LessThanOrEqual extends ComparisonStep {
  val stepType: ETLStepType = ETLStepType("compare.LessThanOrEqual")

  def compare(field: BsonValue, test: BsonValue): Boolean = Ordering.compare(field, test) <= 0
}
