package ambience.etl.dateops

import ambience.etl.ETLStepType
import ambience.etl.serverui.PanelItem
import io.circe.generic.auto.*
import org.mongodb.scala.bson.BsonInt64

/** Adds a number of days, weeks, months or years to a date (a negative amount subtracts). */
object AddSubtract extends RecordStep[AddSubtract.Info] {
  import RecordStep.*
  final case class Info(field: String = "date", output: String = "", amount: Long = 1, unit: String = "Days")

  val stepType: ETLStepType = ETLStepType("dateops.AddSubtract")
  val Units: List[String] = List("Days", "Weeks", "Months", "Years")
  def defaults: Info = Info()

  def items(info: Info) = List(field(info.field), PanelItem.long("amount", "Amount", info.amount.toString, negative = true),
    unitSelect(info.unit, Units*), output(info.output))

  def record(info: Info) = unit(info.unit).map(u => doc => update(doc, info.field, info.output, date)(d => Right(DateUtil.toBson(d.plus(info.amount, u)))))
}

/** Adds the number in another field of the record, in days, weeks, months or years, to a date. */
object AddSubtractField extends RecordStep[AddSubtractField.Info] {
  import RecordStep.*
  final case class Info(field: String = "date", amountField: String = "amount", output: String = "", unit: String = "Days")

  val stepType: ETLStepType = ETLStepType("dateops.AddSubtractField")
  def defaults: Info = Info()

  def items(info: Info) = List(field(info.field), PanelItem.text("amountField", "Amount Field", info.amountField),
    unitSelect(info.unit, AddSubtract.Units*), output(info.output))

  def record(info: Info) = unit(info.unit).map(u => doc =>
    update2(doc, info.field, date, info.amountField, number, info.output)((d, n) => Right(DateUtil.toBson(d.plus(n, u)))))
}
