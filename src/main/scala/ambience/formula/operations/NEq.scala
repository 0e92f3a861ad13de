/*
 * Not-equal operator: compare yields an ordering number, and any nonzero result, such as comparing
 * 2 with 3, becomes true; failures become messages.
 */
package ambience.formula.operations

import ambience.formula.Calculator.{BinaryOperator, EEV, ValueOperand}
import ambience.formula.Data.BooleanValue

object NEq extends BinaryOperator {
  val priority: Int = 5

  def apply(left: ValueOperand, right: ValueOperand): EEV = left
    .value
    .compare(right.value) match {
      case Right(value) => Right(ValueOperand(BooleanValue(value != 0)))
      case Left(err) => Left(err.msg)
    }
}
