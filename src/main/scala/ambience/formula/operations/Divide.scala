/*
 * Wraps Data.Value's divide as a binary operator with priority 20, the highest here; a failed
 * division returns Left carrying just the error message.
 */
package ambience.formula
package operations
import ambience.formula.Calculator.{BinaryOperator, EEV, ValueOperand}

object Divide extends BinaryOperator {
  val priority: Int = 20
  def apply(left: ValueOperand, right: ValueOperand): EEV = left.value.divide(right.value) match {
    case Right(value) => Right(ValueOperand(value))
    case Left(err) => Left(err.msg)
  }
}
