/*
 * Groups the RML step builders into an ETL category, publishing their step types as its definition
 * and registering each builder with the shared registry.
 */
package ambience.etl.rml
import ambience.etl.{ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}
import ambience.module.ModuleControl
import com.alvator.arch.Elixir.get

object RmlCategory extends ETLNodeCategory {
  lazy val all = List(
    Ambience5RML,
    Ambience5RMLRuntime
  )

  lazy val availableChoices = if(get[ModuleControl].isAmbience) all else List(Ambience5RML, Ambience5RMLRuntime)

  /**
   * The step types keep the order of availableChoices.
   */
  lazy val definition = ETLStepCategory("Category.rml", availableChoices.map(builder => builder.stepType))

  def register(): Unit = {
   availableChoices.foreach(builder => StepBuilderRegistry.register(builder))
  }
}
