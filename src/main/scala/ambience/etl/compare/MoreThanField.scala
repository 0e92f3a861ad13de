/*
 * Two field-comparison steps, each with its own step type, give strict and non-strict greater-than
 * between two BSON values, judged by the sign of the shared ordering's result.
 */
package ambience
package etl
package compare

import ambience.etl.ETLStepType
import com.alvator.bson.Ordering
import org.mongodb.scala.bson.BsonValue

object MoreThanField extends CompareFieldsStep {
  val stepType: ETLStepType = ETLStepType("compare.MoreThanField")

  def compare(lhs: BsonValue, rhs: BsonValue): Boolean = Ordering.compare(lhs, rhs) > 0
}

/**
 * Ties decide the difference: a compare result of 0 makes this true and MoreThanField false.
 */
object MoreThanOrEqualField extends CompareFieldsStep {
  val stepType: ETLStepType = ETLStepType("compare.MoreThanOrEqualField")

  def compare(lhs: BsonValue, rhs: BsonValue): Boolean = Ordering.compare(lhs, rhs) >= 0
}
