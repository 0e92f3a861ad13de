/*
 * Parses text written in a custom pattern into ISO dates or times, reusing Format's settings,
 * panel and formatter with the kind's own default pattern.
 */
package ambience.etl.dateops

import ambience.etl.ETLStepType
import io.circe.generic.auto.*

import java.time.temporal.Temporal
import scala.util.Try

/** A date (or time) written in a pattern and locale, e.g. "31/12/2024", as ISO text (yyyy-MM-dd, HH:mm:ss). */
abstract class Standardizer[A <: Temporal](id: String, kind: RecordStep.Kind[A], format: String) extends RecordStep[Format.Info] {
  import RecordStep.*
  val stepType: ETLStepType = ETLStepType(id)
  def defaults: Format.Info = Format.Info(format = format)

  def items(info: Format.Info) = Format.items(info)

  /**
   * Text that fails to parse gives a Left naming only the kind's first word, such as date, so
   * RecordStep.build logs the record and passes it on unchanged.
   */
  def record(info: Format.Info) = Format.formatter(info.format, info.locale).map(f => doc =>
    update(doc, info.field, info.output, string)(s => Try(f.parse(s, kind.from(_))).toOption
      .toRight(s"Field:${info.field} is not a ${kind.name.takeWhile(_ != ' ')} (${info.format}): $s").map(kind.toBson)))
}

object Standardize extends Standardizer("dateops.Standardize", RecordStep.DateKind, "dd/MM/yyyy")
