/*
 * Moves a timestamp to the first or last millisecond of its day, week, month or year in the
 * server's zone, through TimeStampStep.periodStart.
 */
package ambience.etl.timestamp

import ambience.etl.ETLStepType
import ambience.etl.dateops.RecordStep
import ambience.etl.serverui.PanelItem
import io.circe.Json
import io.circe.generic.auto.*
import org.mongodb.scala.bson.BsonDateTime

import java.time.ZoneId

/** The first (or last) millisecond of the day, week, month or year, in the server's zone, that a timestamp falls in. */
object LocalFirstLast extends RecordStep[LocalFirstLast.Info] {
  import RecordStep.*
  final case class Info(field: String = "timestamp", output: String = "", first: Boolean = true, period: String = "Day")

  val stepType: ETLStepType = ETLStepType("timestamp.LocalFirstLast")
  def defaults: Info = Info()

  def items(info: Info) = List(field(info.field), PanelItem.checkbox("first", "First (else last)", info.first),
    PanelItem.select("period", "Period", Json.fromString(info.period), choices("Day", "Week", "Month", "Year")), output(info.output))

  /**
   * An unknown period is caught once at build, on the epoch instant, so the get below never fails.
   */
  def record(info: Info) = TimeStampStep.periodStart(info.period, TimeStampStep.zoned(0, ZoneId.systemDefault))
    .toRight(s"Unknown period ${info.period}").map(_ => doc => update(doc, info.field, info.output, timestamp) { ts =>
      val (start, unit) = TimeStampStep.periodStart(info.period, TimeStampStep.zoned(ts, ZoneId.systemDefault)).get
      // The last millisecond is the next period's start minus one, e.g. 23:59:59.999 for a Day.
      Right(BsonDateTime(if (info.first) start.toInstant.toEpochMilli else start.plus(1, unit).toInstant.toEpochMilli - 1))
    })
}
