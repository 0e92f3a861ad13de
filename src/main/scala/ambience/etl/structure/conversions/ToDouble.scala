/*
 * Turns a BSON value into a BSON double, and through number gives the shared numeric reading that
 * the Decimal128, Int32 and Int64 conversions build on.
 */
package ambience.etl.structure.conversions

import org.bson._

object ToDouble extends TypeConverter {

  val name = "Double"

  def apply(bv: BsonValue) = bv match {
    case bd: BsonDouble  => Some(bd)
    case bb: BsonBoolean => Some(new BsonDouble(if (bb.getValue) 1.0 else 0.0))
    // A number past the double range becomes infinity, and a long needing more than 53 bits of
    // precision is rounded.
    case _               => number(bv).map(d => new BsonDouble(d.toDouble))
  }

  /** The value of a number, of a numeric string or of a date (epoch milliseconds). */
  def number(bv: BsonValue): Option[BigDecimal] = bv match {
    case bi: BsonInt32      => Some(BigDecimal(bi.getValue))
    case bl: BsonInt64      => Some(BigDecimal(bl.getValue))
    // NaN and infinities give None, since a BigDecimal cannot hold them.
    case bd: BsonDouble     => Option.when(!bd.getValue.isNaN && !bd.getValue.isInfinite)(BigDecimal(bd.getValue))
    case bd: BsonDecimal128 => scala.util.Try(BigDecimal(bd.getValue.bigDecimalValue)).toOption
    case bd: BsonDateTime   => Some(BigDecimal(bd.getValue))
    case bs: BsonString     => scala.util.Try(BigDecimal(bs.getValue.trim)).toOption
    case _                  => None
  }
}
