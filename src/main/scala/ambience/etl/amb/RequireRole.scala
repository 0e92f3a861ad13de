/*
 * Gates an ETL record stream on the current user's roles and provides panel hooks for editing the
 * role list. build decodes the step JSON into Info and wraps run as the flow. buildPanel shows
 * roleNames as a text list, and savePanel decodes the panel results back into the step JSON.
 */
package ambience.etl
package amb

import scala.language.unsafeNulls

import cats.syntax.all.given
import com.alvator.arch.LogMessage.{Debug, Error}
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.*
import monix.reactive.Observable

import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel

object RequireRole extends PanelBuilder:
  val stepType = ETLStepType("amb.RequireRole")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // If decoding fails, build returns Left and no flow is created.
    step.json.as[Info] match
    case Left(err) => error(step)(err).asLeft

    case Right(info) =>
      val bsonFlow: BsonFlow = from => run(cxt)(info)(from)

      bsonFlow.asRight

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // Missing or invalid JSON falls back to an empty list, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val roleNames = PanelItem.textList("roleNames", "Role Names", info.roleNames)

    Task {
      Panel(List(roleNames))
    }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info]
        .left.map(_.message)
        .map(info => step.copy(json = info.asJson))
    }

  final case class Info(roleNames: List[String] = Nil)

  // Passes records through only if the user holds at least one of the listed roles
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // With an empty roleNames the check is false and every user is rejected; with roles [admin]
    // and a user holding admin and viewer, the user is accepted.
    if info.roleNames.toSet.exists(cxt.user.roles.map(_.name).contains) then
      cxt.logStart(from)(Debug(s"User ${cxt.user.name} accepted"))
    else
      val error = Error(s"User ${cxt.user.name} does not have at least one of these roles: [" +
        info.roleNames.mkString(", ") + "]")

      // The rejected branch logs the error and emits nothing; from is never subscribed.
      Observable.fromTask(cxt.logT(error)).flatMap(_ => Observable.empty)
