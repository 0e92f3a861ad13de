/*
 * ETL step that capitalizes the first letter of each space-separated word.
 */
package ambience.etl.string

import ambience.etl.ETLStepType

object CapitalizeWords extends AbstractStringTransform {

  override val stepType: ETLStepType = ETLStepType("string.CapitalizeWords")

  /**
   * Only single spaces split, so tabs don't separate words; "a b " becomes "A B" because split
   * drops trailing empty pieces.
   */
  override def transform(fieldValue: String): String = fieldValue.split(' ').map(_.capitalize).mkString(" ")

}
