/*
 * Lists four GIS step builders, takes the category's step types from them and registers each with
 * the shared registry.
 */
package ambience.etl.gis

import ambience.etl.{ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}
import ambience.etl.serverui.PanelBuilder

object GISCategory extends ETLNodeCategory:
  /**
   * The order of this list sets the order of supportedSteps.
   */
  lazy val all: List[PanelBuilder] = List(
    AddGeoLayer,
    DeleteGeoLayer,
    GeoJsonPoint,
    IPCountryLookup
  )

  lazy val definition = ETLStepCategory(
    name = "Category.gis",
    supportedSteps = all.map(b => b.stepType)
  )

  def register(): Unit = all.foreach(StepBuilderRegistry.register)
