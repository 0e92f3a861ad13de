/*
 * Converts a single BSON value into a BSON string, or returns None for types it does not handle.
 * Numbers and booleans use their plain text form, and dates become ISO local date-times in the
 * JVM's default zone. Binary data is read as UTF-8, and object ids become hex. String values are
 * passed through encPrefixDecrypt rather than copied as they are.
 */
package ambience.etl.structure.conversions

import java.time.{Instant, ZoneId}
import java.time.format.DateTimeFormatter
import java.util.Locale

import com.alvator.arch.Crypt._
import org.bson._
import org.mongodb.scala.bson.BsonString

object ToString extends TypeConverter {

  val name = "String"

  val Formatter =
    // The zone offset is not printed, so epoch 0 under a UTC default zone formats as
    // 1970-01-01T00:00:00.
    DateTimeFormatter.ISO_LOCAL_DATE_TIME.withLocale(Locale.getDefault).withZone(ZoneId.systemDefault)

  def apply(bv: BsonValue) = bv match {
    case bb: BsonBoolean     => Some(BsonString(if(bb.getValue) "true" else "false"))
    case bi: BsonInt32       => Some(BsonString(bi.getValue.toString))
    case bl: BsonInt64       => Some(BsonString(bl.getValue.toString))
    case bd: BsonDouble      => Some(BsonString(bd.getValue.toString))
    case bd: BsonDecimal128  => Some(BsonString(bd.getValue.toString))
    case bs: BsonString      => Some(BsonString(encPrefixDecrypt(bs.getValue)))
    case bd: BsonDateTime    => Some(BsonString(Formatter.format(Instant.ofEpochMilli(bd.getValue))))
    // We have to assume this is UTF8
    case bb: BsonBinary      => Some(BsonString(new String(bb.getData, "UTF-8")))
    case bo: BsonObjectId    => Some(BsonString(bo.getValue.toHexString))
    // Documents, arrays, null and any other BSON type yield None.
    case _                   => None
  }

}
