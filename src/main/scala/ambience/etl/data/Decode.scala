/*
 * Registers the data.Decode step as the shared CodeTable with decode switched on.
 */
package ambience.etl.data

import ambience.etl.ETLStepType

object Decode extends CodeTable(decode = true) {
  val stepType = ETLStepType("data.Decode")
}
