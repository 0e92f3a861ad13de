/*
 * Turns a date field into text with a DateTimeFormatter built once from the pattern and locale;
 * the standardize steps reuse formatter and items.
 */
package ambience.etl.dateops

import ambience.etl.ETLStepType
import ambience.etl.serverui.PanelItem
import io.circe.Json
import io.circe.generic.auto.*
import org.mongodb.scala.bson.BsonString

import java.time.format.DateTimeFormatter
import scala.util.Try

/** A date as text in a pattern (java.time's letters, e.g. "dd MMMM yyyy") and a locale's month and day names. */
object Format extends RecordStep[Format.Info] {
  import RecordStep.*
  final case class Info(field: String = "date", output: String = "", format: String = "dd/MM/yyyy", locale: String = "")

  val stepType: ETLStepType = ETLStepType("dateops.Format")
  def defaults: Info = Info()

  def patternItems(format: String, locale: String) = List(PanelItem.text("format", "Format", format),
    PanelItem.select("locale", "Locale", Json.fromString(locale), DateUtil.localeChoices))

  def items(info: Info) = (field(info.field) :: patternItems(info.format, info.locale)) :+ output(info.output)

  def formatter(format: String, locale: String): Either[String, DateTimeFormatter] =
    // A bad pattern becomes a Left carrying the pattern and the exception's message, so the step
    // fails when the chain is built rather than on each record.
    Try(DateTimeFormatter.ofPattern(format, DateUtil.getLocale(locale))).toEither.left.map(e => s"Bad format $format: ${e.getMessage}")

  def record(info: Info) = formatter(info.format, info.locale).map(f => doc =>
    update(doc, info.field, info.output, date)(d => Right(BsonString(f.format(d)))))
}
