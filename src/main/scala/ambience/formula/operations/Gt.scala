/*
 * Greater-than operator on compare's sign: a result of 3 gives BooleanValue(true), while 0 or -1
 * gives false; compare errors become message strings.
 */
package ambience.formula
package operations
import ambience.formula.Calculator.{BinaryOperator, EEV, ValueOperand}
import ambience.formula.Data.BooleanValue

object Gt extends BinaryOperator {
  val priority: Int = 5
  def apply(left: ValueOperand, right: ValueOperand): EEV = left.value.compare(right.value) match {
    case Right(value) => Right(ValueOperand(BooleanValue(value > 0)))
    case Left(err) => Left(err.msg)
  }
}
