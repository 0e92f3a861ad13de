/*
 * Logical-or operator that delegates to the left value's or, wrapping the result as an operand or
 * returning the error's message.
 */
package ambience.formula.operations

import ambience.formula.Calculator.{BinaryOperator, EEV, ValueOperand}

object Or extends BinaryOperator {
  val priority: Int = 3

  def apply(left: ValueOperand, right: ValueOperand): EEV = left
    .value
    .or(right.value) match {
      case Right(value) => Right(ValueOperand(value))
      case Left(err) => Left(err.msg)
    }
}
