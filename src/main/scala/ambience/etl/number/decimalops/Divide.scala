/*
 * Defines the decimal Divide step: its editing panel and a division that returns the field value
 * divided by the configured value. For a field value of 10 and a configured value of 4, the result
 * is 2.5.
 */
package ambience.etl.number.decimalops

import java.math.BigDecimal

import ambience.etl.ETLStep
import ambience.etl.ETLStepType
import ambience.etl.number.Decimal128ArithmeticOperation
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import monix.eval.Task

object Divide extends Decimal128ArithmeticOperation with DecimalOperation {
  val stepType = ETLStepType("number.decimal.Divide")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If the step JSON does not parse as Info, the panel shows default values.
    val info = step.json
      .as[Info]
      .toOption
      .getOrElse(Info())
    val field =
      PanelItem
        .text("field", "Field", info.field)
    val value =
      PanelItem
        .decimal128("value", "Divide By", info.value, true)
    val output =
      PanelItem
        .text("output", "Output", info.output)
    Task(Panel(List(field, value, output)))
  }

  def operation(value1: BigDecimal, value2: BigDecimal): BigDecimal =
    // Divides the second argument by the first, so a zero divisor throws and the caller turns it
    // into a Left.
    value2.divide(value1, DecimalMathContext)
}
