package ambience.etl.timestamp

import ambience.etl.ETLStepType
import ambience.etl.dateops.{DateUtil, Format, RecordStep}
import io.circe.generic.auto.*
import org.mongodb.scala.bson.BsonDateTime

import java.time.{LocalDate, LocalDateTime, ZonedDateTime}
import scala.util.Try

/**
 * Text in a pattern as a timestamp. A text with a zone or offset gives its instant; one without is taken in the given
 * zone (the server's when blank), and a date alone as the start of its day there.
 */
object ParseString extends RecordStep[TimeStampStep.FormatInfo] {
  import RecordStep.*
  val stepType: ETLStepType = ETLStepType("timestamp.ParseString")
  def defaults: TimeStampStep.FormatInfo = TimeStampStep.FormatInfo()

  def items(info: TimeStampStep.FormatInfo) =
    (field(info.field) :: Format.patternItems(info.format, info.locale)) ++ List(TimeStampStep.zoneItem(info.zone), output(info.output))

  def record(info: TimeStampStep.FormatInfo) = for {
    f <- FormatLogic.buildFormatter(info.format, DateUtil.getLocale(info.locale)).toEither.left.map(e => s"Bad format ${info.format}: ${e.getMessage}")
    z <- TimeStampStep.zone(info.zone)
  } yield doc => update(doc, info.field, info.output, string) { s =>
    Try(f.parseBest(s, ZonedDateTime.from(_), LocalDateTime.from(_), LocalDate.from(_)) match {
      case t: ZonedDateTime => t.toInstant
      case t: LocalDateTime => t.atZone(z).toInstant
      case t: LocalDate     => t.atStartOfDay(z).toInstant
    }).toOption.toRight(s"Field:${info.field} is not a timestamp (${info.format}): $s").map(i => BsonDateTime(i.toEpochMilli))
  }
}
