package ambience.etl.structure.conversions

import org.bson._

object ToInt64 extends TypeConverter {

  val name = "Int64"

  // Fractions are truncated; values out of the Int64 range are not convertible.
  def apply(bv: BsonValue) = bv match {
    case bl: BsonInt64   => Some(bl)
    case bb: BsonBoolean => Some(new BsonInt64(if (bb.getValue) 1L else 0L))
    case _ => ToDouble.number(bv).map(_.setScale(0, BigDecimal.RoundingMode.DOWN)).filter(_.isValidLong).map(d => new BsonInt64(d.toLong))
  }
}
