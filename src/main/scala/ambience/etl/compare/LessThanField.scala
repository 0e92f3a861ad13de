/*
 * Two field-comparison steps, each with its own step type, give strict and non-strict less-than
 * between two BSON values, judged by the sign of the shared ordering's result.
 */
package ambience
package etl
package compare

import ambience.etl.ETLStepType
import com.alvator.bson.Ordering
import org.mongodb.scala.bson.BsonValue

object LessThanField extends CompareFieldsStep {
  val stepType: ETLStepType = ETLStepType("compare.LessThanField")

  def compare(lhs: BsonValue, rhs: BsonValue): Boolean = Ordering.compare(lhs, rhs) < 0
}

/**
 * A compare result of 0 makes this true and LessThanField false.
 */
object LessThanOrEqualField extends CompareFieldsStep {
  val stepType: ETLStepType = ETLStepType("compare.LessThanOrEqualField")

  def compare(lhs: BsonValue, rhs: BsonValue): Boolean = Ordering.compare(lhs, rhs) <= 0
}
