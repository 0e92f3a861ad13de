package ambience.etl.amb

import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.LogMessage
import io.circe.generic.auto.*
import io.circe.syntax.*
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable

//---------------------------------------------------------------------------------------
//  C L A S S   R e q u i r e P r i v i l e g e s
//---------------------------------------------------------------------------------------

/** ETL builder which checks the privileges of the context user for this ETL.
  *
  * This can be used, for example, to insure that only users with the given privileges
  * be allowed to create, modify, or execute a particular ETL.
  */
object RequirePrivileges extends PanelBuilder:

  val stepType = ETLStepType("amb.RequirePrivileges")

  /** @param privilegeNames Privilege names for privileges the user must have at
    *                       to execute this flow. The user must have all the given
    *                       privileges. If empty then the user is not required to
    *                       have any specific privileges.
    */
  final case class Info(privilegeNames: List[String] = Nil)

  /** Decodes the step settings and builds the privilege-checking flow. */
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Bad settings fail here as a BuildError, before any record flows.
    step.json.as[Info]
      .bimap (err => error(step, err), info => from => run(cxt)(info)(from))


  /** the panel builder */
  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    import PanelItem.*
    // Unreadable settings fall back to an empty list so the panel still opens.
    val info = step.json.as[Info].toOption getOrElse Info()
    val roleNames = textList("privilegeNames", "Privilege Names", info.privilegeNames)
    Task(Panel(roleNames :: Nil))


  /** the panel saver */
  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json)
      : Task[Either[String, ETLStep]] =
    // A decode failure returns only its message and leaves the step unchanged.
    Task(
      results.as[Info].bimap (err => err.message, info => step.copy(json = info.asJson))
    )


  /** Passes the records through if the user has every required privilege,
    * otherwise logs an error and emits nothing.
    */
  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord])
      : Observable[ETLRecord] =

    // forall is true on an empty set, so an empty privilegeNames accepts every user. Duplicate
    // names are collapsed first and checked once.
    if info.privilegeNames.toSet.forall(cxt.user.privileges.contains)
    then cxt.logStart(from, LogMessage.Debug(s"User ${cxt.user.name} accepted"))
    else
      val error = LogMessage.Error(
        s"""User ${cxt.user.name} does not have at all these privileges: """ +
        s"""[${info.privilegeNames.mkString(", ")}]"""
      )
      // The incoming stream is never subscribed on rejection, so no upstream record is read. The
      // error is logged once and the flow completes with no records.
      Observable.fromTask(cxt.logT(error)).flatMap(_ => Observable.empty[ETLRecord])
