/*
 * Step that upper-cases a string field value using the JVM default locale.
 */
package ambience.etl.string

import ambience.etl.ETLStepType

object Upper extends AbstractStringTransform {
  override val stepType: ETLStepType = ETLStepType(s"string.Upper")
  override def transform(fieldValue: String): String = fieldValue.toUpperCase
}
