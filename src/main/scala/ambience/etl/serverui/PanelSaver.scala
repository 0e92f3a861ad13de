package ambience.etl.serverui

import ambience.etl.{ChainSetId, ETLStep, SaveUI, StepBuilderRegistry}
import ambience.module.UserDB.User
import cats.implicits._
import monix.eval.Task

object PanelSaver {

  /** Save the panel results through the step type's PanelBuilder; without one, the step is returned unchanged.
    *
    * @param user logged user
    * @param saveUI  encapsulates position of the step the user selected in chain-builder.
    */
  def apply(user: User, saveUI: SaveUI): Task[Either[String, ETLStep]] = {
    val stepPos = saveUI.stepPos
    // Without a registered builder the results are ignored and saving always succeeds, returning
    // the step exactly as it was received.
    StepBuilderRegistry.getPanelBuilder(stepPos.step.stepType)
      .map(_.savePanel(PanelBuilder.Context(user, ChainSetId(stepPos.chainSetId), stepPos.chainName), stepPos.step, saveUI.results))
      .getOrElse(Task(Right(stepPos.step)))
  }

}
