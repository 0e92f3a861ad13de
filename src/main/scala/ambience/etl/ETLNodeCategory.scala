package ambience.etl

import io.circe.Encoder
import io.circe.generic.semiauto.deriveEncoder

/** A group of step types (its label an i18n key, "Category.x"), as the designer's palette shows it. */
final case class ETLStepCategory(name: String, supportedSteps: List[ETLStepType])

object ETLStepCategory {
  given Encoder[ETLStepCategory] = deriveEncoder
}

/** A category object: registers its steps' builders and describes the category. */
trait ETLNodeCategory {
  def register(): Unit
  def definition: ETLStepCategory
}
