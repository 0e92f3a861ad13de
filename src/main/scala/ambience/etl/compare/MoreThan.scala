/*
 * Two comparison steps, each tagged with its own step type, test whether a field value ranks above
 * a test value under the shared BSON ordering, one strictly and one with ties.
 */
package ambience
package etl
package compare

import ambience.etl.ETLStepType
import com.alvator.bson.Ordering
import org.mongodb.scala.bson.BsonValue

object MoreThan extends ComparisonStep {
  val stepType: ETLStepType = ETLStepType("compare.MoreThan")

  def compare(field: BsonValue, test: BsonValue): Boolean = Ordering.compare(field, test) > 0
}

/**
 * With a compare result of 0 this is true and MoreThan false; a result of 1 makes both true.
 */
object MoreThanOrEqual extends ComparisonStep {
  val stepType: ETLStepType = ETLStepType("compare.MoreThanOrEqual")

  def compare(field: BsonValue, test: BsonValue): Boolean = Ordering.compare(field, test) >= 0
}
