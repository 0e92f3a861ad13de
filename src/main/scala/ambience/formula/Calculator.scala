/*
 * Turns formula text or parsed syntax into a flat list of operators and operands, then evaluates
 * it with an operator-precedence stack machine running inside Monix Task. Expression.result folds
 * that list into a State. Each operand is pushed onto the operand stack, and each operator first
 * reduces the pending operators of equal or higher priority before it is pushed. runResult then
 * reduces the operators whose priority is at least 0 and expects exactly one operand to remain.
 * Operator failures are collected in State.errors instead of failing the Task, and they are joined
 * with newlines at the end.
 */
package ambience.formula

import ambience.formula.operations.*
import ambience.formula.Data.*
import cats.data.EitherT
import monix.eval.Task

object Calculator:
  type Transform = State => Task[State]
  type EEV       = Either[String, ValueOperand]
  type TEEV      = Task[EEV]

  def buildExpression(text: String): Either[Error, Expression] =
    Parser(text).flatMap(syntax => buildExpression(syntax))

  def buildExpression(syntax: List[Parser.Syntax]): Either[Error, Expression] =
    build(syntax).map(Expression(_))

  /**
   * Keeps the input order, and the first element that fails to build makes the whole result a
   * Left.
   */
  def build(syntax: List[Parser.Syntax]): Either[Error, List[Operator | Operand]] =
    syntax match {
      case Nil          => Right(Nil)
      case head :: tail =>
        for {
          h <- build(head)
          t <- build(tail)
        } yield h :: t
    }

  def build(s: Parser.Syntax): Either[Error, Operator | Operand] =
    s match {
      case Parser.LongValue(value)    => Right(ValueOperand(Data.LongValue(value)))
      case Parser.DoubleValue(value)  => Right(ValueOperand(Data.DoubleValue(value)))
      case Parser.BooleanValue(value) => Right(ValueOperand(Data.BooleanValue(value)))
      case Parser.StringValue(value)  => Right(ValueOperand(Data.StringValue(value)))
      // A bracketed group becomes a nested Expression, which is itself an Operand. It is therefore
      // evaluated as one value with its own fresh State.
      case Parser.Bracketed(list)     => build(list).map(Expression(_))
      case i: Parser.Identifier       => Right(FieldOperand(i))
      case Parser.Operation(op)       => buildOperator(op)
    }

  def buildOperator(op: String): Either[Error, Operator] =
    op match {
      case "*"   => Right(Times)
      case "+"   => Right(Plus)
      case "-"   => Right(Minus)
      case "/"   => Right(Divide)
      case "<"   => Right(Lt)
      case ">"   => Right(Gt)
      case "!="  => Right(NEq)
      case "<="  => Right(Lte)
      case "=="  => Right(Eq)
      case ">="  => Right(Gte)
      case "OR"  => Right(Or)
      case "AND" => Right(And)
      case _     => Left(Error(s"Unknown operation: $op"))
    }

  trait Operator:
    def run: Transform

    def priority: Int

  trait BinaryOperator extends Operator:
    /**
     * The operand stack has the newest item at its head, so the head is the right-hand side. For
     * "5 - 2" the operands are [2, 5], which gives rhs=2 and lhs=5. On failure the error is
     * recorded and the operand stack is left as it was, so evaluation goes on and more errors can
     * be gathered.
     */
    def run: Transform = { case State(cxt, errors, operators, operands) =>
      operands match {
        case Nil        => Task.now(State(cxt, s"No parameters available [$this]" :: errors, operators, operands))
        case _ :: Nil   =>
          Task.now(State(cxt, s"Only one parameter available [$this]" :: errors, operators, operands))
        case rhs :: lhs :: tail =>
          run(cxt, lhs, rhs).map {
            case Right(left) => State(cxt, errors, operators, left :: tail)
            case Left(err)   => State(cxt, err :: errors, operators, operands)
          }
      }
    }

    /**
     * Both operands are resolved against the context before apply runs. The first Left stops the
     * chain.
     */
    def run(cxt: Context, lhs: Operand, rhs: Operand): TEEV =
      (for {
        left   <- EitherT(lhs.result(cxt))
        right  <- EitherT(rhs.result(cxt))
        result <- EitherT(Task.now(apply(left, right)))
      } yield result).value

    def apply(left: ValueOperand, right: ValueOperand): EEV

  trait Operand:
    def result(cxt: Context): TEEV

  final case class ValueOperand(value: Value) extends Operand:
    def result(cxt: Context): TEEV = Task.now(Right(this))

  final case class FieldOperand(value: Parser.Identifier) extends Operand:
    def result(cxt: Context): TEEV =
      Task.now(cxt.lookUpIdentifier(value) match {
        case Some(v) => Right(ValueOperand(v))
        case None    => Left(s"Identifier ${value.value} not found")
      })

  final case class State(context: Context, errors: List[String], operators: List[Operator], operands: List[Operand]) {
    /**
     * An empty operator stack gives -1, which ends the reduction loops in runPriority for any
     * priority of 0 or more.
     */
    def topPriority: Int                 = operators.headOption.map(priority).getOrElse(-1)
    def withError(err: String): State    = copy(errors = err :: errors)
    def withOperator(op: Operator): State = copy(operators = op :: operators)
    def withOperand(op: Operand): State   = copy(operands = op :: operands)
  }

  def priority(op: Operator): Int = op.priority

  /**
   * Pending operators of equal priority run before op is pushed, which makes them
   * left-associative. If Minus and Plus share a priority, "a - b + c" computes a - b first.
   */
  def pushOperator(op: Operator): Transform =
    state => runPriority(priority(op))(state).map(_.withOperator(op))

  def pushOperand(op: Operand): Transform = state => Task.now(state.withOperand(op))

  def runResult(state: State): TEEV =
    runPriority(0)(state).flatMap {
      case s if s.errors.nonEmpty => Task.now(Left(s.errors.mkString("\n")))
      case s =>
        s.operands match {
          case Nil                        => Task.now(Left("No operands remaining"))
          // A single remaining field or nested expression still has to be resolved, so its result
          // is computed against the final context.
          case (head: ValueOperand) :: Nil => Task.now(Right(head))
          case operand :: Nil             => operand.result(s.context)
          case others                     => Task.now(Left(s"Multiple operands remaining: ${others.mkString(",")}"))
        }
    }

  def runPriority(newPriority: Int): Transform =
    state =>
      // The top priority is checked again after each single reduction, because running an operator
      // changes the top of the stack.
      if (state.topPriority >= newPriority) then runOnce(state).flatMap(runPriority(newPriority))
      else Task.now(state)

  def runOnce(state: State): Task[State] =
    state.operators match {
      case Nil          => Task.now(state)
      // The operator is popped before it runs, so its transform sees the stack without itself.
      case head :: tail => head.run(state.copy(operators = tail))
    }

  class Expression(seq: List[Operator | Operand]) extends Operand:
    def result(cxt: Context): TEEV =
      seq
        .foldLeft(Task.now(State(cxt, Nil, Nil, Nil))) {
          case (stateT, op: Operator) => stateT.flatMap(pushOperator(op))
          case (stateT, op: Operand)  => stateT.flatMap(pushOperand(op))
        }
        .flatMap(runResult)
