/*
 * Enables or disables a batch of scheduler triggers from a JSON request. The handler decodes the
 * body into a Request, and the Task-based apply reads which requested triggers actually need
 * changing. It updates them in one updateMany, hands newly enabled triggers to the trigger
 * manager, and audits only the ids that changed. Users without the scheduler admin privilege can
 * only affect triggers they own.
 */
package ambience
package scheduler
package trigger

import bson.BsonETL
import gravity.GravityHelper
import module.UserDB.User
import scheduler.SchedulerModule.AuditComponent

import com.alvator.api.AuditAPI._
import com.alvator.arch.Elixir
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.{CodexFilter => cf, CodexUpdate => cu}
import com.alvator.gravity.Gravity._
import com.alvator.gravity._
import com.alvator.mongodb.BsonUtils._
import io.circe.generic.auto._
import monix.eval.Task
import org.mongodb.scala.bson.{BsonBoolean, BsonString => BString}

object TriggerSetEnabled extends LoggingHelper2 {

  final case class Request(
      ids: List[String],
      enabled: Boolean)

  def apply(
      user: User,
    ): Handler = GravityHelper.withJsonBody { json=> _=>
    json.as[Request] match {
      case Right(request) =>
        apply(user, request)
      // An undecodable body is logged in full and answered with a bad-request response; no update
      // runs.
      case Left(err) =>
        log.error(s"Can't decode ${json.noSpaces}")
        BadRequestResponseT
    }
  }

  def getFilter(
      user: User,
      req: Request,
    ): cf = {
    val withId = Some(cf.In("_id", req.ids.map(BString(_)).toSet))
    // only match triggers that are not already in the requested state
    val enabled = Some {
      cf.Eq("enabled", if (req.enabled) False else True)
    }
    val ownershipCheck =
      if (user.privileges.contains("mod-scheduler-admin")) {
        None
      } else {
        Some(cf.Eq("owner", BString(user.id)))
      }
    // Flatten drops the None ownership check for admins, leaving just the id and state conditions.
    cf.And(Seq(withId, enabled, ownershipCheck).flatten)
  }

  def getUpdate(
      user: User,
      req: Request,
    ): cu = {
    val setEnabled =
      cu.Set("enabled", BsonBoolean(req.enabled))
    val setLastModified =
      cu.CurrentTimestamp("lastModified")
    val setLastModifiedBy =
      cu.Set("lastModifiedBy", BString(user.name))
    cu.Combine(setEnabled, setLastModified, setLastModifiedBy)
  }

  def queryThoseToChange(
      user: User,
      req: Request,
    ): Task[Request] = {
    val filter = getFilter(user, req)
    Collections.triggersCltnT.flatMap { cltn =>
      cltn.findO(filter).toListL
        .map(_.flatMap(BsonETL.getString(_, "_id").map(_.getValue)))
        .map(ids => req.copy(ids = ids))
    }
  }

  def apply(
      user: User,
      req: Request,
    ): Task[GravityResponse] = {
    // The update reuses this filter, not the queried ids, so any trigger changed between the read
    // and the update is not audited.
    val filter = getFilter(user, req)
    for {
      cltn <- Collections.triggersCltnT
      toChange <- queryThoseToChange(user, req)
      _ <- if (toChange.ids.nonEmpty) {
        cltn.updateManyT(filter, getUpdate(user, toChange))
      } else {
        Task.unit
      }
      triggers = Elixir.get[SchedulerModule].triggerManager
      // Only enabling loads each trigger and passes them to the manager; disabling changes the
      // database alone.
      _ <- if (toChange.enabled) Task.traverse(toChange.ids)(triggers.loadTrigger).flatMap(triggers.enabled) else Task.unit
      _ <- audit(user, toChange)
    } yield OkResponse
  }

  def audit(user: User, req: Request): Task[Unit] = {
    // With no ids changed, no audit message is written.
    if (req.ids.nonEmpty) Task {
      val action = Success.bulk(
        req.ids,
        "SetEnabled",
        Some(req.enabled.toString),
      )
      val msg = AuditMessage(user.name, AuditComponent, action)
      Elixir.get[AuditAppender].append(msg)
    } else {
      Task.unit
    }
  }

}
