/*
 * Equality operator built on compare: a result of 0 yields BooleanValue(true) and any other result
 * false, while a failed comparison passes on its message.
 */
package ambience.formula
package operations
import ambience.formula.Calculator.{BinaryOperator, EEV, ValueOperand}
import ambience.formula.Data.BooleanValue

object Eq extends BinaryOperator {
  val priority: Int = 5
  def apply(left: ValueOperand, right: ValueOperand): EEV = left.value.compare(right.value) match {
    case Right(value) => Right(ValueOperand(BooleanValue(value == 0)))
    case Left(err) => Left(err.msg)
  }
}
