/*
 * Multiplication operator that delegates to the left value's times; its priority of 20 exceeds the
 * 10 of Plus and Minus.
 */
package ambience.formula.operations

import ambience.formula.Calculator.{BinaryOperator, EEV, ValueOperand}

object Times extends BinaryOperator {
  val priority: Int = 20

  def apply(left: ValueOperand, right: ValueOperand): EEV = left
    .value
    .times(right.value) match {
      case Right(value) => Right(ValueOperand(value))
      case Left(err) => Left(err.msg)
    }
}
