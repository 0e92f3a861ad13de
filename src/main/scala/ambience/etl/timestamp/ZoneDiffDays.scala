package ambience.etl.timestamp

import ambience.etl.ETLStepType
import ambience.etl.dateops.RecordStep
import io.circe.generic.auto.*
import org.mongodb.scala.bson.BsonInt32

/** The calendar days, in a zone, from the timestamp in field2 to the one in field1. */
abstract class DiffDays(id: String, zoned: Boolean) extends RecordStep[TimeStampStep.TwoFieldsInfo] {
  import RecordStep.*
  val stepType: ETLStepType = ETLStepType(id)
  def defaults: TimeStampStep.TwoFieldsInfo = TimeStampStep.TwoFieldsInfo()

  def items(info: TimeStampStep.TwoFieldsInfo) = TimeStampStep.fieldItems(info.field1, info.field2) ++
    (if (zoned) List(TimeStampStep.zoneItem(info.zone)) else Nil) :+ output(info.output)

  def record(info: TimeStampStep.TwoFieldsInfo) = TimeStampStep.zone(if (zoned) info.zone else "").map(z => doc =>
    update2(doc, info.field1, timestamp, info.field2, timestamp, info.output)((a, b) => Right(BsonInt32(DiffLogic.diffDays(a, b, z)))))
}

/** The calendar days in the given zone (the server's when blank). */
object ZoneDiffDays extends DiffDays("timestamp.ZoneDiffDays", true)
