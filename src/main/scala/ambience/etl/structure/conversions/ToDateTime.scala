package ambience.etl.structure.conversions

import java.time.{Instant, LocalDate, LocalDateTime, OffsetDateTime}

import scala.util.Try

import org.bson._

object ToDateTime extends TypeConverter {

  val name = "DateTime"

  // Numbers are epoch milliseconds. Strings are ISO instants or offset date-times, or local date-times and dates
  // in the zone that ToString formats them in.
  def apply(bv: BsonValue) = bv match {
    case bd: BsonDateTime => Some(bd)
    case bi: BsonInt32    => Some(new BsonDateTime(bi.getValue.toLong))
    case bl: BsonInt64    => Some(new BsonDateTime(bl.getValue))
    case bd: BsonDouble   => Some(new BsonDateTime(bd.getValue.toLong))
    case bs: BsonString   => parse(bs.getValue.trim).map(i => new BsonDateTime(i.toEpochMilli))
    case _                => None
  }

  def parse(s: String): Option[Instant] = {
    val zone = ToString.Formatter.getZone
    Try(Instant.parse(s))
      .orElse(Try(OffsetDateTime.parse(s).toInstant))
      .orElse(Try(LocalDateTime.parse(s).atZone(zone).toInstant))
      .orElse(Try(LocalDate.parse(s).atStartOfDay(zone).toInstant))
      .toOption
  }
}
