/*
 * Writes the clock's epoch milliseconds as a timestamp into each record's output field.
 */
package ambience.etl.timestamp

import ambience.etl.ETLStepType
import ambience.etl.dateops.{RecordStep, Today}
import io.circe.generic.auto.*
import org.mongodb.scala.bson.BsonDateTime

/** The current time as a timestamp in the output field. */
object Now extends RecordStep[Today.Info] {
  import RecordStep.*
  val stepType: ETLStepType = ETLStepType("timestamp.Now")
  def defaults: Today.Info = Today.Info("now")

  def items(info: Today.Info) = List(output(info.output))

  /**
   * The clock is read per record, not at build, so the records of one run may get different times.
   */
  def record(info: Today.Info) = Right(doc => Right(put(doc, info.output, BsonDateTime(System.currentTimeMillis))))
}
