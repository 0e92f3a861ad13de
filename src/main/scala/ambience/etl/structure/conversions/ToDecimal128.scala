package ambience.etl.structure.conversions

import scala.util.Try

import org.bson._
import org.bson.types.Decimal128

object ToDecimal128 extends TypeConverter {

  val name = "Decimal128"

  def apply(bv: BsonValue) = bv match {
    case bd: BsonDecimal128 => Some(bd)
    case bb: BsonBoolean    => Some(new BsonDecimal128(Decimal128.parse(if (bb.getValue) "1" else "0")))
    // Try turns a Decimal128 constructor failure, for a value it cannot hold, into None.
    case _ => ToDouble.number(bv).flatMap(d => Try(new BsonDecimal128(new Decimal128(d.bigDecimal))).toOption)
  }
}
