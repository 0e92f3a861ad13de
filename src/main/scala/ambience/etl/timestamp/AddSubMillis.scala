/*
 * Defines the step that shifts a timestamp by a fixed count of milliseconds, reading and writing
 * the field through RecordStep.update.
 */
package ambience.etl.timestamp

import ambience.etl.ETLStepType
import ambience.etl.dateops.RecordStep
import ambience.etl.serverui.PanelItem
import io.circe.generic.auto.*
import org.mongodb.scala.bson.BsonDateTime

/** Adds a number of milliseconds to a timestamp (a negative number subtracts). */
object AddSubMillis extends RecordStep[AddSubMillis.Info] {
  import RecordStep.*
  final case class Info(field: String = "timestamp", output: String = "", millis: Long = 0)

  val stepType: ETLStepType = ETLStepType("timestamp.AddSubMillis")
  def defaults: Info = Info()

  def items(info: Info) = List(field(info.field), PanelItem.long("millis", "Milliseconds", info.millis.toString, negative = true), output(info.output))

  /**
   * ts is epoch milliseconds and the shift is plain Long addition, so 1000 with millis -250 gives
   * 750; with the default millis of 0 the value is written back unchanged.
   */
  def record(info: Info) = Right(doc => update(doc, info.field, info.output, timestamp)(ts => Right(BsonDateTime(ts + info.millis))))
}
