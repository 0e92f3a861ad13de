/*
 * Clears the in-progress flag on a requested set of trigger documents. The JSON handler decodes a
 * list of ids, and a query keeps only those that are currently in progress and, unless the user
 * has the scheduler admin privilege, owned by that user. Only the matched ids are updated and then
 * recorded as one bulk audit entry.
 */
package ambience
package scheduler
package trigger

import com.alvator.api.AuditAPI
import com.alvator.arch.Elixir
import com.alvator.codex._
import com.alvator.gravity._
import com.alvator.mongodb.{BsonETL, BsonUtils}
import monix.eval.Task
import org.mongodb.scala.bson._

import ambience.module.UserDB.User
import ambience.scheduler.Collections.triggersCltnT
import ambience.scheduler.SchedulerModule.AuditComponent

object TriggerResetInProgress
  extends com.alvator.arch.LoggingHelper2
{
  import Gravity._
  import ambience.gravity.GravityHelper._

  import io.circe.generic.auto._

  final case class Request(ids: List[String])

  def apply(user: User): Handler =
    withJsonBody { body => _ =>
      // A body that fails to decode is logged and answered with a bad request without touching the
      // database.
      body.as[Request] match {
        case Right(request) => apply(user, request)
        case Left(err)      => log.error(s"Can't decode ${body.noSpaces}")
                               BadRequestResponseT
      }
    }

  def apply(user: User, req: Request): Task[GravityResponse] =
    for {
      ids <- queryThoseToChange(user, req)
      // With no matching ids, both the update and the audit are skipped, and the response is still
      // OK.
      _   <- if (ids.nonEmpty) makeChange(user, ids) else Task.unit
    }
    yield OkResponse

  def queryThoseToChange(
    user: User,
    req:  Request
  ): Task[List[BsonString]] = {
    // Duplicate requested ids collapse into one entry because the ids are turned into a Set.
    val requested = Some(CodexFilter.In("_id", req.ids.map(BsonString(_)).toSet))
    val inProgress  = Some(CodexFilter.Eq("status.inProgress", BsonUtils.True))
    // admins may reset any trigger, everyone else only their own
    val ownershipCheck = if (user.privileges.contains("mod-scheduler-admin"))
      None
    else
      Some(CodexFilter.Eq("owner", BsonString(user.id)))

    // Flattening drops the absent owner condition, so an admin's filter has only the id and status
    // terms.
    val filter = CodexFilter.And(
      List(requested, inProgress, ownershipCheck).flatten
    )
      
    for {
      cltn <- triggersCltnT
      docs <- cltn.findO(filter).toListL
      ids  =  docs.flatMap(BsonETL.getString(_, "_id"))
    }
    yield ids
  }
  
  def makeChange(user: User, ids: List[BsonString]): Task[Unit] = {
    // The ids come from the earlier query, so the status and ownership limits already apply here.
    val filter = CodexFilter.In("_id", ids.toSet)
    val update = CodexUpdate.Set("status.inProgress", BsonUtils.False)

    for {
      cltn   <- triggersCltnT
      result <- cltn.updateManyT(filter, update)
      // The audit runs only after the update task has finished without failing.
      _      <- audit(user, ids)
    }
    yield ()
  }

  def audit(user: User, ids: List[BsonString]): Task[Unit] =
    // The append is wrapped in a Task so it runs when the task is executed, not when audit is
    // called.
    Task {
      val action = AuditAPI.Success.bulk(
        ids.map(_.getValue),
        "ResetInProgress",
        None
      )
      val msg = AuditAPI.AuditMessage(user.name, AuditComponent, action)

      Elixir.get[AuditAPI.AuditAppender].append(msg)
    }
}
