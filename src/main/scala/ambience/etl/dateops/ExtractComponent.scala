package ambience.etl.dateops

import ambience.etl.ETLStepType
import ambience.etl.serverui.PanelItem
import io.circe.Json
import io.circe.generic.auto.*
import org.mongodb.scala.bson.BsonInt32

import java.time.temporal.{ChronoField, IsoFields, Temporal, TemporalField}

/** One part of a date (or time) as a number, chosen by name from the components. */
abstract class Extract[A <: Temporal](id: String, kind: RecordStep.Kind[A], components: List[(String, TemporalField)])
  extends RecordStep[Extract.Info] {
  import RecordStep.*
  val stepType: ETLStepType = ETLStepType(id)
  def defaults: Extract.Info = Extract.Info(component = components.head._1)

  def items(info: Extract.Info) = List(field(info.field), PanelItem.select("component", "Component", Json.fromString(info.component),
    choices(components.map(_._1)*)), output(info.output))

  def record(info: Extract.Info) = components.toMap.get(info.component).toRight(s"Unknown component ${info.component}")
    .map(c => doc => update(doc, info.field, info.output, kind.read)(v => Right(BsonInt32(v.get(c)))))
}

object Extract {
  final case class Info(field: String = "date", output: String = "", component: String = "Year")
}

/** Year, Quarter, Month, Week (ISO week of the year), Day, DayOfYear or Weekday (Monday 1) of a date. */
object ExtractComponent extends Extract("dateops.ExtractComponent", RecordStep.DateKind, List("Year" -> ChronoField.YEAR,
  "Quarter" -> IsoFields.QUARTER_OF_YEAR, "Month" -> ChronoField.MONTH_OF_YEAR, "Week" -> IsoFields.WEEK_OF_WEEK_BASED_YEAR,
  "Day" -> ChronoField.DAY_OF_MONTH, "DayOfYear" -> ChronoField.DAY_OF_YEAR, "Weekday" -> ChronoField.DAY_OF_WEEK))
