/*
 * Addition operator that delegates to the left value's plus and turns any failure into its
 * message; its priority equals Minus's.
 */
package ambience.formula.operations

import ambience.formula.Calculator.{BinaryOperator, EEV, ValueOperand}

object Plus extends BinaryOperator {

  val priority: Int = 10

  def apply(left: ValueOperand, right: ValueOperand): EEV = left
    .value
    .plus(right.value) match {
      case Right(value) => Right(ValueOperand(value))
      case Left(err) => Left(err.msg)
    }

}
