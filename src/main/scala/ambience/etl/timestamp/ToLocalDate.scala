/*
 * Holds the shared step that turns a timestamp field into its date or time of day in the server's
 * zone, and the date variant of it.
 */
package ambience.etl.timestamp

import ambience.etl.ETLStepType
import ambience.etl.dateops.{DateUtil, RecordStep}
import io.circe.generic.auto.*
import org.mongodb.scala.bson.BsonValue

import java.time.{ZoneId, ZonedDateTime}

/** A timestamp's date (or time) of day in the server's zone, as ISO text. */
abstract class ToLocal(id: String, part: ZonedDateTime => BsonValue) extends RecordStep[TimeStampStep.FieldInfo] {
  import RecordStep.*
  val stepType: ETLStepType = ETLStepType(id)
  def defaults: TimeStampStep.FieldInfo = TimeStampStep.FieldInfo()

  def items(info: TimeStampStep.FieldInfo) = List(field(info.field), output(info.output))

  def record(info: TimeStampStep.FieldInfo) =
    // The part function decides what is written: ToLocalDate keeps the date, so a timestamp at
    // 23:30 server time stays on that day even where its UTC date is the next one.
    Right(doc => update(doc, info.field, info.output, timestamp)(ts => Right(part(TimeStampStep.zoned(ts, ZoneId.systemDefault)))))
}

object ToLocalDate extends ToLocal("timestamp.ToLocalDate", t => DateUtil.toBson(t.toLocalDate))
