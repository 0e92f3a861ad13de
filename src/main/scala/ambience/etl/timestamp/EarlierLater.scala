/*
 * Defines the step that writes whichever of two timestamp fields comes first, or last, as a new
 * timestamp.
 */
package ambience.etl.timestamp

import ambience.etl.ETLStepType
import ambience.etl.dateops.RecordStep
import ambience.etl.serverui.PanelItem
import io.circe.generic.auto.*
import org.mongodb.scala.bson.BsonDateTime

/** The earlier (or the later) of the timestamps in two fields. */
object EarlierLater extends RecordStep[EarlierLater.Info] {
  import RecordStep.*
  /**
   * earlier defaults to true, so a new step picks the smaller of the two values.
   */
  final case class Info(field1: String = "timestamp1", field2: String = "timestamp2", output: String = "", earlier: Boolean = true)

  val stepType: ETLStepType = ETLStepType("timestamp.EarlierLater")
  def defaults: Info = Info()

  def items(info: Info) = TimeStampStep.fieldItems(info.field1, info.field2) ++
    List(PanelItem.checkbox("earlier", "Earlier (else later)", info.earlier), output(info.output))

  /**
   * Timestamps compare as epoch milliseconds, so min is the earlier and max the later; equal
   * values give that same value.
   */
  def record(info: Info) = Right(doc => update2(doc, info.field1, timestamp, info.field2, timestamp, info.output)(
    (a, b) => Right(BsonDateTime(if (info.earlier) math.min(a, b) else math.max(a, b)))))
}
