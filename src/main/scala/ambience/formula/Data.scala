/*
 * Defines the typed values a formula works with and their binary operations, each returning Either
 * an Error or a result instead of throwing. Value is sealed, so the four case classes here are its
 * only kinds, and each one implements arithmetic, comparison and truthiness by pattern matching on
 * the right-hand operand. Mixed Long and Double operands widen to Double, and a string on the left
 * concatenates anything. Booleans support only comparison and logic. and/or are shared on the
 * trait and accept any pair of values through asBoolean.
 */
package ambience.formula

object Data {

  /* **********************************
   *  Value Classes
   *  ********************************** */

  sealed trait Value {

    /**
     * 
     * STRING PLUS STRING  = Right(String)
     * DOUBLE PLUS LONG    = Right(Double)
     * 
     */
    def plus(rhs: Value): Either[Error, Value] 

    /**
     * STRING MINUS (ANYTHING) = Left(String minus not supported)
     */
    def minus(rhs: Value): Either[Error, Value] 

    def times(rhs: Value): Either[Error, Value] 

    def divide(rhs: Value): Either[Error, Value] 

    def asBoolean: BooleanValue

    /**
     * Both sides go through asBoolean first, so any pair combines; e.g. StringValue("a") and
     * LongValue(0) gives BooleanValue(false). Because && short-circuits, rhs.asBoolean is not
     * evaluated when the left side is false.
     */
    def and(rhs: Value): Either[Error, BooleanValue] = Right(BooleanValue(asBoolean.value && rhs.asBoolean.value))

    def or(rhs: Value): Either[Error, BooleanValue] = Right(BooleanValue(asBoolean.value || rhs.asBoolean.value))

    // THIS > RHS = positive, THIS < RHS = negative, THIS == RHS = 0 
    def compare(rhs: Value): Either[Error, Int] 
  }

  final case class StringValue(value: String) extends Value {
    /**
     * Every Value kind is accepted on the right, using its string form; e.g. StringValue("x") plus
     * LongValue(3) gives StringValue("x3"). Only a string on the left concatenates: LongValue plus
     * StringValue is an error.
     */
    override def plus(rhs: Value): Either[Error, Value] = rhs match {
      case StringValue(other) => Right(StringValue(value + other))
      case LongValue(other) => Right(StringValue(value + other))
      case DoubleValue(other) => Right(StringValue(value + other))
      case BooleanValue(other) => Right(StringValue(value + other))
    }
    override def minus(rhs: Value): Either[Error, Value] = Left(Error("String minus not supported"))
    override def times(rhs: Value): Either[Error, Value] = Left(Error("String times not supported"))
    override def divide(rhs: Value): Either[Error, Value] = Left(Error("String divide not supported"))

    /**
     * Truthiness is non-emptiness, so "" is false and "false" is true.
     */
    def asBoolean: BooleanValue = BooleanValue(value.nonEmpty)

    def compare(rhs: Value): Either[Error, Int] = {
      rhs match {
        // String compareTo is lexicographic by UTF-16 code unit, so "B" sorts before "a".
        case StringValue(value2) => Right(value.compareTo(value2))
        case _ => Left(Error(s"Can't compare string with $rhs"))
      }
    }
  }
  final case class LongValue(value: Long) extends Value {
    /**
     * Long plus Long stays Long and wraps on overflow by JVM arithmetic. With a Double the long is
     * widened, e.g. 2 plus 0.5 gives DoubleValue(2.5).
     */
    override def plus(rhs: Value): Either[Error, Value] = rhs match {
      case LongValue(other) => Right(LongValue(value + other))
      case DoubleValue(other) => Right(DoubleValue(value + other))
      case x => Left(Error(s"Cannot concat with $x"))
    }
    override def minus(rhs: Value): Either[Error, Value] = rhs match {
      case LongValue(other) => Right(LongValue(value - other))
      case DoubleValue(other) => Right(DoubleValue(value - other))
      case x => Left(Error(s"minus $x unsupported here"))
    }
    override def times(rhs: Value): Either[Error, Value] = rhs match {
      case LongValue(other) => Right(LongValue(value * other))
      case DoubleValue(other) => Right(DoubleValue(value * other))
      case x => Left(Error(s"minus $x unsupported here"))
    }
    override def divide(rhs: Value): Either[Error, Value] = rhs match {
      // Integer division truncates toward zero, e.g. 7 / 2 gives 3 and -7 / 2 gives -3. Zero
      // divisors fail the guards and fall to the Divide by zero cases below. The guarded cases
      // must stay first, or the unguarded ones would catch every divisor.
      case LongValue(other) if other != 0 => Right(LongValue(value / other))
      case DoubleValue(other) if other != 0 => Right(DoubleValue(value / other))
      case LongValue(_) => Left(Error("Divide by zero"))
      case DoubleValue(_) => Left(Error("Divide by zero"))
      case x => Left(Error(s"minus $x unsupported here"))
    }

    def asBoolean: BooleanValue = BooleanValue(value != 0)

    def compare(rhs: Value): Either[Error, Int] = {
      rhs match {
        case LongValue(value2) => Right(value.compareTo(value2)) 
        // The long is widened to Double, which can lose precision above 2^53.
        case DoubleValue(value2) => Right(value.toDouble.compareTo(value2))
        case _ => Left(Error(s"Can't compare long with $rhs"))
      }
    }
  }
  final case class DoubleValue(value: Double) extends Value {
    override def plus(rhs: Value): Either[Error, Value] = rhs match {
      case LongValue(other) => Right(DoubleValue(value + other))
      case DoubleValue(other) => Right(DoubleValue(value + other))
      case x => Left(Error(s"Cannot concat with $x"))
    }
    override def minus(rhs: Value): Either[Error, Value] = rhs match {
      case LongValue(other) => Right(DoubleValue(value - other))
      case DoubleValue(other) => Right(DoubleValue(value - other))
      case x => Left(Error(s"minus $x unsupported here"))
    }
    override def times(rhs: Value): Either[Error, Value] = rhs match {
      case LongValue(other) => Right(DoubleValue(value * other))
      case DoubleValue(other) => Right(DoubleValue(value * other))
      case x => Left(Error(s"minus $x unsupported here"))
    }
    override def divide(rhs: Value): Either[Error, Value] = rhs match {
      // A zero divisor yields an error rather than Infinity or NaN.
      case LongValue(other) if other != 0 => Right(DoubleValue(value / other))
      case DoubleValue(other) if other != 0 => Right(DoubleValue(value / other))
      case LongValue(_) => Left(Error("Divide by zero"))
      case DoubleValue(_) => Left(Error("Divide by zero"))
      case x => Left(Error(s"minus $x unsupported here"))
    }

    /**
     * NaN counts as true, since NaN != 0 holds.
     */
    def asBoolean: BooleanValue = BooleanValue(value != 0)

    def compare(rhs: Value): Either[Error, Int] = {
      rhs match {
        // compareTo uses total ordering, so NaN sorts above every value and -0.0 below 0.0, unlike
        // ==.
        case DoubleValue(value2) => Right(value.compareTo(value2))
        case LongValue(value2) => Right(value.compareTo(value2.toDouble))
        case _ => Left(Error(s"Can't compare double with $rhs"))
      }
    }
  }
  /**
   * Arithmetic always fails here; booleans take part only through compare, and/or and asBoolean.
   */
  final case class BooleanValue(value: Boolean) extends Value {
    override def plus(rhs: Value): Either[Error, Value] = Left(Error("+ not supported on booleans"))
    override def minus(rhs: Value): Either[Error, Value] = Left(Error("- not supported on booleans"))
    override def times(rhs: Value): Either[Error, Value] = Left(Error("* not supported on booleans"))
    override def divide(rhs: Value): Either[Error, Value] = Left(Error("/ not supported on booleans"))

    def asBoolean: BooleanValue = this

    def compare(rhs: Value): Either[Error, Int] = {
      rhs match {
        // false sorts before true.
        case BooleanValue(value2) => Right(value.compareTo(value2))
        case _ => Left(Error(s"Can't compare boolean with $rhs"))
      }
    }
  }
}
