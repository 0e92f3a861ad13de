/*
 * Defines the step that writes the signed millisecond difference between two timestamp fields,
 * built on RecordStep.update2.
 */
package ambience.etl.timestamp

import ambience.etl.ETLStepType
import ambience.etl.dateops.RecordStep
import io.circe.generic.auto.*
import org.mongodb.scala.bson.BsonInt64

/** The milliseconds from the timestamp in field2 to the one in field1 (field1 - field2). */
object DiffMs extends RecordStep[TimeStampStep.TwoFieldsInfo] {
  import RecordStep.*
  val stepType: ETLStepType = ETLStepType("timestamp.DiffMs")
  def defaults: TimeStampStep.TwoFieldsInfo = TimeStampStep.TwoFieldsInfo()

  def items(info: TimeStampStep.TwoFieldsInfo) = TimeStampStep.fieldItems(info.field1, info.field2) :+ output(info.output)

  def record(info: TimeStampStep.TwoFieldsInfo) =
    // With field1 at 5000 and field2 at 2000 the result is the Int64 3000; with the fields swapped
    // it is -3000.
    Right(doc => update2(doc, info.field1, timestamp, info.field2, timestamp, info.output)((a, b) => Right(BsonInt64(a - b))))
}
