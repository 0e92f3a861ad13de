package ambience.etl.structure.conversions

import org.bson._

object ToInt32 extends TypeConverter {

  val name = "Int32"

  // Fractions are truncated; values out of the Int32 range are not convertible.
  def apply(bv: BsonValue) = bv match {
    case bi: BsonInt32   => Some(bi)
    case bb: BsonBoolean => Some(new BsonInt32(if (bb.getValue) 1 else 0))
    case _ => ToDouble.number(bv).map(_.setScale(0, BigDecimal.RoundingMode.DOWN)).filter(_.isValidInt).map(d => new BsonInt32(d.toInt))
  }
}
