/*
 * Subtracts the top two operands of the calculator's operand list, or negates a lone Expression
 * operand by multiplying its result by -1. Value-layer failures become messages recorded on the
 * state with withError rather than failed tasks.
 */
package ambience.formula.operations

import ambience.formula.Calculator.{BinaryOperator, EEV, Expression, Operand, State, Transform, ValueOperand}
import ambience.formula.Data.LongValue
import monix.eval.Task

object Minus extends BinaryOperator {
  val priority: Int = 10

  override def run: Transform = (st: State) => st.operands match {
    case Nil => Task.now(st.withError(s"No parameters available [$this]"))
    case op :: Nil => op match {
      // a lone expression operand is negated
      case e: Expression => e
        .result(st.context)
        .map(
          _.flatMap(
            _.value
              .times(LongValue(-1))
              .left.map(_.msg)
          ))
        .map {
          case Left(err) => st.withError(err)
          case Right(value) => st.copy(operands = List(ValueOperand(value)))
        }
      // A lone plain value has nothing to subtract from, so only an Expression may stand alone.
      case _: Operand => Task.now(st.withError(s"Only one parameter available [$this]"))
    }
    // The head is the right side: for 3 :: 5 :: rest, 5 goes in as lhs and 3 as rhs, and one
    // result replaces both.
    case rhs :: lhs :: tail => this
      .run(st.context, lhs, rhs)
      .map {
        case Right(value) => st.copy(operands = value :: tail)
        case Left(err) => st.withError(err)
      }
  }

  def apply(left: ValueOperand, right: ValueOperand): EEV = left
    .value
    .minus(right.value) match {
      case Right(value) => Right(ValueOperand(value))
      case Left(err) => Left(err.msg)
    }

}
