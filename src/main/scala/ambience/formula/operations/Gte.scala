/*
 * Greater-or-equal operator on compare's sign: 0 or any positive result gives true, while -2 gives
 * false; compare errors pass on as messages.
 */
package ambience.formula
package operations
import ambience.formula.Calculator.{BinaryOperator, EEV, ValueOperand}
import ambience.formula.Data.BooleanValue

object Gte extends BinaryOperator {
  val priority: Int = 5
  def apply(left: ValueOperand, right: ValueOperand): EEV = left.value.compare(right.value) match {
    case Right(value) => Right(ValueOperand(BooleanValue(value >= 0)))
    case Left(err) => Left(err.msg)
  }
}
