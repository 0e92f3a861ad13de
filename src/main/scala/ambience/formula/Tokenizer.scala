/*
 * Splits formula text into tokens: quoted strings with backslash escapes, identifiers that may
 * hold dots and spaces, runs of digits and dots, and single other characters. The class walks the
 * trimmed text with the cursor idx, producing one token per next() call. Tokenizer(text) drains
 * that iterator into a list. It then merges a minus into the following number when the minus comes
 * first or follows an operator character other than ')' or ']'.
 */
package ambience
package formula

class Tokenizer private (val textIn: String) extends Iterator[Tokenizer.Token]:
  var idx = 0
  val text = textIn.trim
  val len = text.length
  def hasNext: Boolean = idx < len
  def next(): Tokenizer.Token =
    var ch = text(idx)
    if ch.isWhitespace then
      // text is trimmed, so a non-whitespace character always follows
      idx += 1
      while text(idx).isWhitespace do idx += 1
      next()
    else if ch == '"' then
      var j = idx + 1
      var buf = new StringBuilder()
      // An unterminated string runs to the end of the text, and idx then passes len, so hasNext
      // turns false.
      while j < len && { ch = text(j); ch != '"' } do
        if ch == '\\' then
          j += 1
          if j < len then buf.append(text(j))
          j += 1
        else
          buf.append(ch)
          j += 1
      end while
      val token = buf.toString.nn
      idx = j + 1
      Tokenizer.StringToken(token)
    else if isIdentifierStart(ch) then
      var j = idx + 1
      // A digit or dot right after a space ends the identifier, so "x 2" gives identifier "x" (its
      // trailing space is trimmed below) and number "2".
      while j < len && isIdentifierPartAfter(text(j-1), text(j)) do
        j += 1
      val token = text.substring(idx, j).nn.trim.nn
      idx = j
      Tokenizer.IdentifierToken(token)
    else if ch.isDigit then
      var j = idx + 1
      // The dot count is not checked, so "1.2.3" becomes one number token.
      while j < len && isDigitOrDot(text(j)) do j += 1
      val token = text.substring(idx, j).nn
      idx = j
      Tokenizer.NumberToken(token)
    else
      idx += 1
      Tokenizer.CharToken(ch)
  end next
  def isIdentifierStart(ch: Char): Boolean =
    Character.isJavaIdentifierStart(ch)
  def isIdentifierPart(ch: Char): Boolean =
    ch == '.' || Character.isJavaIdentifierPart(ch) || ch == ' '
  def isIdentifierPartAfter(prevCh: Char, ch: Char): Boolean =
    if prevCh == ' ' && isDigitOrDot(ch) then false else isIdentifierPart(ch)

  def remainder(): String =
    text.substring(idx).nn

  private def isDigitOrDot(ch: Char): Boolean =
    ch.isDigit || ch == '.'
end Tokenizer
object Tokenizer:
  sealed trait Token:
    def s: String
  end Token
  case class CharToken(ch: Char) extends Token:
    def s: String = String.valueOf(ch)
  case class StringToken(override val s: String) extends Token
  case class NumberToken(override val s: String) extends Token
  case class IdentifierToken(override val s: String) extends Token

  def apply(text: String): List[Tokenizer.Token] =
    resolveUnaryMinus(new Tokenizer(text).toList)

  def resolveUnaryMinus(tokens: List[Token]): List[Token] =
    // Starting with Minus as the previous token lets a leading "-3" become a single number token.
    resolveUnaryMinus(Minus, tokens)

  def resolveUnaryMinus(prev: Token, tokens: List[Token]): List[Token] =
    tokens match
      case Nil => Nil
      case (`Minus`) :: tail if prev == CharToken(']') =>
        Minus :: resolveUnaryMinus(Minus, tail)
      // "(-2" yields "(" and "-2". After an identifier or number, the minus stays a separate
      // token.
      case (`Minus`) :: (nt @ NumberToken(_)) :: tail if isCharToken(prev) && prev != CharToken(')') =>
        NumberToken("-" + nt.s) :: resolveUnaryMinus(nt, tail)
      case token :: tail => token :: resolveUnaryMinus(token, tail)

  val Minus = CharToken('-')
  def isCharToken(token: Token): Boolean =
    token.isInstanceOf[CharToken]
end Tokenizer
