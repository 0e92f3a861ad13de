/*
 * Defines the step that writes a timestamp as text, with a formatter built once from the pattern
 * and locale, in the server's zone.
 */
package ambience.etl.timestamp

import ambience.etl.ETLStepType
import ambience.etl.dateops.{DateUtil, Format, RecordStep}
import io.circe.generic.auto.*
import org.mongodb.scala.bson.BsonString

/** A timestamp as text in a pattern and locale, in the server's zone. */
object LocalFormat extends RecordStep[TimeStampStep.FormatInfo] {
  import RecordStep.*
  val stepType: ETLStepType = ETLStepType("timestamp.LocalFormat")
  def defaults: TimeStampStep.FormatInfo = TimeStampStep.FormatInfo()

  def items(info: TimeStampStep.FormatInfo) = (field(info.field) :: Format.patternItems(info.format, info.locale)) :+ output(info.output)

  /**
   * The pattern is compiled at build, so a bad pattern fails the build with its message; the blank
   * id passed to TimeStampStep.zone gives the server's zone, whatever the zone setting holds.
   */
  def record(info: TimeStampStep.FormatInfo) = FormatLogic.buildFormatter(info.format, DateUtil.getLocale(info.locale)).toEither
    .left.map(e => s"Bad format ${info.format}: ${e.getMessage}").flatMap(f => TimeStampStep.zone("").map(z => doc =>
      update(doc, info.field, info.output, timestamp)(ts => Right(BsonString(FormatLogic(f, ts, z))))))
}
