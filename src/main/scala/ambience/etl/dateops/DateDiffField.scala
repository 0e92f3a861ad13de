package ambience.etl.dateops

import ambience.etl.ETLStepType
import ambience.etl.serverui.PanelItem
import io.circe.generic.auto.*
import org.mongodb.scala.bson.BsonInt32

/** The whole days, weeks, months or years from the date in field1 to the date in field2 (negative when field2 is earlier). */
object DateDiffField extends RecordStep[DateDiffField.Info] {
  import RecordStep.*
  final case class Info(field1: String = "from", field2: String = "to", output: String = "diff", unit: String = "Days")

  val stepType: ETLStepType = ETLStepType("dateops.DateDiffField")
  def defaults: Info = Info()

  def fields(f1: String, f2: String) = List(PanelItem.text("field1", "From Field", f1), PanelItem.text("field2", "To Field", f2))

  def items(info: Info) = fields(info.field1, info.field2) ++ List(unitSelect(info.unit, AddSubtract.Units*), output(info.output))

  def record(info: Info) = unit(info.unit).map(u => doc =>
    update2(doc, info.field1, date, info.field2, date, info.output)((a, b) => Right(BsonInt32(u.between(a, b).toInt))))
}
