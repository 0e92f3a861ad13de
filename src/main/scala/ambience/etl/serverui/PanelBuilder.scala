package ambience.etl.serverui

import ambience.etl.{Builder, ChainSetId, ETLStep, LoadUI, StepBuilderRegistry}
import ambience.panel.Panel
import ambience.module.UserDB.User
import cats.implicits._
import io.circe.Json
import monix.eval.Task

/* PanelBuilders MUST:
   _ Read step data from the DB and construct a panel based on that data.
   _ Read the database and set up the panel based on that data. Notice
     that the user may leave unsaved changes in chain-builder, than when
     building a panel it should not rely only on data read from the database,
     but examine which other steps were used before this chain, and use their
     columns to set everything up in the panel.
   _ Important: TWO steps of the same StepType could be used on the same
     chain, once with parameters A, B, C and another with parameters M, N, O,
     but you want the the panel to say, "load what the user provided" if the
     user already loaded something. The panel builder should construct a panel
     differently if the user already provided input for this session or not.
   _ Don't care about line numbering in panel.stepPosition, that's reconstructed
     in chain-builder according to ETLScreen's order.
   _ Receives a panel with default values, just changes its components'
     initial values.
   _ Finally, sets unused columns and other panel-specific data, based on
     chain position.
 *
 *
 * PanelSavers MUST:
 *   _ Insert the correct step by extracting the step from the doneTable and
 *     inserting with chainDB.insertNewStep.
 *   _ It MUST overwrite and step that already existed on that (position, chainID).
 */
trait PanelBuilder extends Builder {

  /** Takes a panel with initial common values ready, and sets up components as needed for the step type.
    *
    * @param cxt {{{
    *           user: User
    *           chainSetId: ChainSetId
    *           chainName: String
    *           }}}
    * @param step            ETLStep associated to this Panel
    * @return Initialized Panel
    */
  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel]
  /**
   * Left carries an error message for the user; Right carries the step as it was saved.
   */
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]]
}

object PanelBuilder {

  /**
   * An empty JSON object ({}), not Json.Null, for callers that need a well-formed object with no
   * fields.
   */
  val EmptyJsonObject: Json = Json.fromFields(List.empty)
  /**
   * Task.evalOnce computes Panel.empty on the first run only, and every later run reuses that same
   * Panel.
   */
  val DefaultPanel: Task[Panel] = Task.evalOnce(Panel.empty)

  /** Get the appropriate panel to display.
    *
    * @param user    logged user
    * @param loadUI  encapsulates the position of the step that was selected in chain-builder.
    * @return the panel built for the step's type, or the default panel when no builder is registered
    */
  def apply(user: User, loadUI: LoadUI): Task[Panel] = {
    val stepPos = loadUI.stepPos
    val cxt = Context(user, ChainSetId(stepPos.chainSetId), stepPos.chainName)
    // Builders are looked up by step type only, so both uses of one type in a chain share a
    // builder and differ only by the step passed in.
    StepBuilderRegistry.getPanelBuilder(stepPos.step.stepType)
      .map(_.buildPanel(cxt, stepPos.step))
      .getOrElse(DefaultPanel)
  }
  /**
   * PanelSaver builds the same Context from SaveUI, so builders see identical fields when building
   * and when saving.
   */
  final case class Context(user: User, chainSetId: ChainSetId, chainName: String)
}
