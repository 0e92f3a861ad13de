package ambience.etl.structure.conversions

import java.nio.charset.StandardCharsets

import org.bson._

object ToBinaryUTF8 extends TypeConverter {

  val name = "BinaryUTF8"

  // The text of a string (or of a number or boolean) as its UTF-8 bytes; binary stays as it is.
  def apply(bv: BsonValue) = bv match {
    case bb: BsonBinary => Some(bb)
    case bs: BsonString => Some(new BsonBinary(bs.getValue.getBytes(StandardCharsets.UTF_8)))
    case _: BsonBoolean | _: BsonInt32 | _: BsonInt64 | _: BsonDouble | _: BsonDecimal128 =>
      ToString(bv).map(s => new BsonBinary(s.asString.getValue.getBytes(StandardCharsets.UTF_8)))
    case _ => None
  }
}
