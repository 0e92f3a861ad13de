/*
 * Follows the GIS category pattern for four image step builders: one list feeds both the category
 * definition and registration.
 */
package ambience.etl.image

import ambience.etl.{ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}

object ImageCategory extends ETLNodeCategory:
  lazy val all = List(
    Crop,
    CropField,
    ImageGetMetadata,
    Thumbnail
  )

  lazy val definition = ETLStepCategory(
    name = "Category.image",
    supportedSteps = all.map(b => b.stepType)
  )

  def register(): Unit = all.foreach(StepBuilderRegistry.register)
