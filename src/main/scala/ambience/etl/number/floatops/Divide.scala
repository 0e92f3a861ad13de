/*
 * Defines the float Divide step. Its panel asks for a source field, a mandatory divisor and an
 * output field, and operation divides each value by that divisor.
 */
package ambience
package etl
package number
package floatops

import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import java.math.BigDecimal
import monix.eval.Task

object Divide extends FloatArithmeticOperation with FloatOperation {
  val stepType: ETLStepType = ETLStepType("number.float.Divide")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("field", "Field", info.field)
    val value = PanelItem.double("value", "Divide By", info.value, mandatory = true)
    val output = PanelItem.text("output", "Output", info.output)
    Task(Panel(List(field, value, output)))
  }

  /**
   * Dividing with FloatMathContext rounds the quotient, so a non-terminating result such as 1 / 3
   * is rounded rather than throwing.
   */
  def operation(lhs: BigDecimal, rhs: BigDecimal): BigDecimal =
    lhs.divide(rhs, FloatMathContext)
}
