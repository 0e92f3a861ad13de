/*
 * Adds calendar-part fields, derived from date values, to ETL records. build decodes an Info from
 * the step JSON and returns run with it as the flow, and the panel methods edit the same Info.
 */
package ambience.etl.structure

import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{Builder, BsonFlow, ETLRecord, ETLStep, ETLStepType, BuildError}
import ambience.panel.Panel
import cats.implicits.*
import io.circe.Json
import io.circe.generic.auto.*
import java.time.format.DateTimeFormatter
import java.time.{Instant, LocalDate, LocalDateTime, ZoneId}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonInt32, BsonValue}
import io.circe.syntax.*
import scala.util.Try

object DateExtractor extends Builder, PanelBuilder:

  final case class Info(
    fields: List[String] = List("date")
  )

  val stepType: ETLStepType = ETLStepType("structure.DateExtractor")

  def build(
    cxt: Context,
    step: ETLStep,
  ): Either[BuildError, BsonFlow] =
    // A JSON decoding failure becomes a BuildError, and no flow is built.
    step.json.as[Info].bimap(error(step), info => run(info)(_))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // Unreadable step JSON falls back to the default field date.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val fields = PanelItem.textList("fields", "Date Fields", info.fields)
    Task(Panel(List(fields)))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  // Adds Year, Month, Quarter, Day and Weekday fields for every configured date field
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = from.map: doc =>
    // Lookups read the original doc, so fields added for one entry never feed a later one; a
    // missing or unparseable value leaves the record unchanged.
    info.fields.foldLeft(doc): (current, field) =>
      doc.get[BsonValue](field).flatMap(getLocalDate) match
        case None => current
        case Some(localDate) =>
          val y = localDate.getYear
          val m = localDate.getMonthValue
          // Month 8 gives 1 + 7/3 = 3.
          val q = 1 + (m - 1) / 3
          val d = localDate.getDayOfMonth
          // ISO numbering: Monday is 1 and Sunday is 7.
          val w = localDate.getDayOfWeek.getValue
          // Field date yields dateYear, dateMonth and so on.
          val keys = List("Year", "Month", "Quarter", "Day", "Weekday").map(field + _)
          val values = List(y, m, q, d, w).map(BsonInt32(_))
          current ++ keys.zip(values)

  def getLocalDate(v: BsonValue): Option[LocalDate] =
    lazy val zoneId = ZoneId.systemDefault()
    if v.isDateTime then
      // The value is epoch milliseconds, so the calendar date depends on the system default zone.
      Some(LocalDateTime.from(Instant.ofEpochMilli(v.asDateTime.getValue).atZone(zoneId)).toLocalDate)
    else if v.isString then
      // Tries an ISO date-time first, keeping the string's own local date without zone conversion,
      // then a bare ISO date.
      Try(
        LocalDateTime.from(DateTimeFormatter.ISO_DATE_TIME.parse(v.asString.getValue)).atZone(zoneId).toLocalDate,
      ).orElse(Try(LocalDate.from(DateTimeFormatter.ISO_DATE.parse(v.asString.getValue)))).toOption
    else None
