/*
 * Builds an ETL step that ignores its JSON settings, always succeeds, and turns each flow into its
 * completed form.
 */
package ambience.etl.structure

import ambience.etl.Builder.Context
import ambience.etl.{BsonFlow, BuildError, Builder, ETLStep, ETLStepType}

object DropAll extends Builder {
  val stepType = ETLStepType("structure.DropAll")
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Right(_.completed)
}
