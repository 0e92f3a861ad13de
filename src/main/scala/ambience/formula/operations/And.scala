/*
 * Binary operator applying Data.Value's and to both operands at priority 4, one under the
 * comparisons' 5; a failure returns Left with only its message.
 */
package ambience.formula
package operations
import ambience.formula.Calculator.{BinaryOperator, EEV, ValueOperand}

object And extends BinaryOperator {
  val priority: Int = 4
  def apply(left: ValueOperand, right: ValueOperand): EEV = left.value.and(right.value) match {
    case Right(value) => Right(ValueOperand(value))
    case Left(err) => Left(err.msg)
  }
}
