/*
 * Registers the data.Encode step as the shared CodeTable with decode switched off.
 */
package ambience.etl.data

import ambience.etl.ETLStepType

object Encode extends CodeTable(decode = false) {
  val stepType = ETLStepType("data.Encode")
}
