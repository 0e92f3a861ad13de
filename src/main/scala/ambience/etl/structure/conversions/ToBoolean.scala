/*
 * Turns a BSON value into a BSON boolean for the "Boolean" conversion, or None when it has no
 * boolean reading.
 */
package ambience.etl.structure.conversions

import org.bson._

object ToBoolean extends TypeConverter {

  val name = "Boolean"

  // Numbers are true when not zero; strings "true"/"false" in any case.
  def apply(bv: BsonValue) = bv match {
    case bb: BsonBoolean    => Some(bb)
    case bi: BsonInt32      => Some(BsonBoolean.valueOf(bi.getValue != 0))
    case bl: BsonInt64      => Some(BsonBoolean.valueOf(bl.getValue != 0L))
    case bd: BsonDouble     => Some(BsonBoolean.valueOf(bd.getValue != 0.0))
    case bd: BsonDecimal128 => Some(BsonBoolean.valueOf(bd.getValue.bigDecimalValue.signum != 0))
    // Padding is trimmed first; text other than true or false, such as "yes" or "1", gives None.
    case bs: BsonString     => bs.getValue.trim.toBooleanOption.map(b => BsonBoolean.valueOf(b))
    case _                  => None
  }
}
