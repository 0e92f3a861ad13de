package ambience.logic

/** A record as a rule reads it: a field's value by name. */
trait LogicWrapper {
  def field(name: String): Option[Value]
}

/** The values a rule reads from a record. */
sealed trait Value
case object NullValue extends Value
final case class BooleanValue(value: Boolean) extends Value
final case class LongValue(value: Long) extends Value
final case class DoubleValue(value: Double) extends Value
final case class StringValue(value: String) extends Value
final case class ArrayValue(values: Vector[Value]) extends Value
