/*
 * Parses formula text or a token list into a list of Syntax nodes, with parenthesised groups
 * nested as Bracketed. run walks the tokens recursively and prepends each node to State.syntax, so
 * apply reverses the result and reports an error if tokens remain unconsumed. A malformed number
 * surfaces as an Error rather than an exception.
 */
package ambience.formula

import ambience.formula.Tokenizer.*

object Parser {
  sealed trait Syntax
  final case class LongValue(value: Long)       extends Syntax
  final case class DoubleValue(value: Double)   extends Syntax
  final case class BooleanValue(value: Boolean) extends Syntax
  final case class StringValue(value: String)   extends Syntax
  final case class Bracketed(list: List[Syntax]) extends Syntax
  final case class Identifier(value: String)    extends Syntax
  final case class Operation(op: String)        extends Syntax

  /**
   * remainder holds the tokens not yet consumed; syntax holds the nodes built so far, newest
   * first.
   */
  final case class State(remainder: List[Token], syntax: List[Syntax])

  def apply(text: String): Either[Error, List[Syntax]] =
    apply(Tokenizer(text))

  def apply(tokens: List[Token]): Either[Error, List[Syntax]] = try {
    val result = run(State(tokens, Nil))
    if (result.remainder.isEmpty)
      Right(result.syntax.reverse)
    else
      Left(Error(s"End of input expected at ${result.remainder.take(5)}"))
  } catch {
    // toNumberValue throws this for text such as "1.2.3" or a whole number too large for a Long.
    case e: NumberFormatException => Left(Error(s"Invalid number: ${e.getMessage}"))
  }

  def run(state: State): State =
    state match {
      case State(Nil, elements) =>
        state

      // A closing bracket ends the current level without recursing and hands the tokens from it
      // back to the enclosing '(' case, which drops it. At top level parsing stops here, and apply
      // reports the bracket and any tokens after it as left over.
      case State(CharToken(')') :: tail, elements) =>
        state

      case State(StringToken(s) :: tail, elements) =>
        run(State(tail, StringValue(s) :: state.syntax))

      case State(NumberToken(s) :: tail, elements) =>
        run(State(tail, toNumberValue(s) :: state.syntax))

      case State(IdentifierToken("true") :: tail, elements) =>
        run(State(tail, BooleanValue(true) :: state.syntax))

      case State(IdentifierToken("false") :: tail, elements) =>
        run(State(tail, BooleanValue(false) :: state.syntax))

      // Any identifier other than true or false becomes an Operation.
      case State(IdentifierToken(s) :: tail, elements) =>
        run(State(tail, Operation(s) :: state.syntax))

      // Only a single identifier, string or number between '[' and ']' forms an Identifier; any
      // other '[' falls through to the single-character case below.
      case State(CharToken('[') :: IdentifierToken(s) :: CharToken(']') :: tail, elements) =>
        run(State(tail, Identifier(s) :: state.syntax))

      case State(CharToken('[') :: StringToken(s) :: CharToken(']') :: tail, elements) =>
        run(State(tail, Identifier(s) :: state.syntax))

      case State(CharToken('[') :: NumberToken(s) :: CharToken(']') :: tail, elements) =>
        run(State(tail, Identifier(s) :: state.syntax))

      case State(CharToken('(') :: tail, elements) =>
        // The inner run stops at ')' or at the end of input. drop(1) removes that ')' and drops
        // nothing at the end of input.
        val nested = run(State(tail, Nil))
        run(State(nested.remainder.drop(1), Bracketed(nested.syntax.reverse) :: state.syntax))

      // These two-character cases must come before the generic CharToken case, or "==" would parse
      // as two "=" operations.
      case State(CharToken('=') :: CharToken('=') :: tail, elements) =>
        run(State(tail, Operation("==") :: state.syntax))

      case State(CharToken('>') :: CharToken('=') :: tail, elements) =>
        run(State(tail, Operation(">=") :: state.syntax))

      case State(CharToken('<') :: CharToken('=') :: tail, elements) =>
        run(State(tail, Operation("<=") :: state.syntax))

      case State(CharToken('!') :: CharToken('=') :: tail, elements) =>
        run(State(tail, Operation("!=") :: state.syntax))

      // "<>" is accepted as another spelling of "!=".
      case State(CharToken('<') :: CharToken('>') :: tail, elements) =>
        run(State(tail, Operation("!=") :: state.syntax))

      case State((ch: CharToken) :: tail, elements) =>
        run(State(tail, Operation(ch.s) :: state.syntax))
    }

  def toNumberValue(s: String): Syntax =
    // "3.5" becomes DoubleValue(3.5) and "42" becomes LongValue(42).
    if (s.contains("."))
      DoubleValue(s.toDouble)
    else
      LongValue(s.toLong)
}
