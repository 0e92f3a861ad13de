/*
 * Exposes HTTP POST endpoints that act on ETL daemons: single-daemon actions take the daemon id
 * from the path, and bulk actions take a JSON array of ids from the request body. Each handler
 * runs a start/stop/kill/restart action or a DaemonManager autoplay update asynchronously, then
 * maps the Either result to a response. Every success and failure is sent to AuditHelper before
 * the response is built. toResponse and toAllResponse share this mapping for the action endpoints,
 * while the autoplay endpoints map their results inline.
 */
package ambience
package etl
package daemon

import io.circe.Json
import monix.execution.Scheduler.Implicits.global
import scalaz.std.scalaFuture._

import ambience.arch.ELMU
import ambience.etl.daemon.ETLDaemonModule._
import ambience.etl.daemon.Model.DaemonId
import ambience.etl.daemon.action._
import ambience.etl.daemon.action.all._
import ambience.gravity.GravityHelper.{withJsonBody, seg1, seg2}
import ambience.module.UserDB.User
import com.alvator.arch.LogMessage.LogMessageList
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityResponse, GravityRoute}

// TODO exception handling
object ActionRoute {
  /**
   * Each route is mounted by path prefix and wrapped in withEditUser, which supplies the User
   * passed on to the handler and its audit records.
   */
  def routes(user: User): List[GravityRoute] =
    List(
      GravityRoute.pathPrefix(POST, "autoplay", withEditUser(postAutoplay)),

      GravityRoute.pathPrefix(POST, "start", withEditUser(postStart)),
      GravityRoute.pathPrefix(POST, "stop", withEditUser(postStop)),
      GravityRoute.pathPrefix(POST, "kill", withEditUser(postKill)),
      GravityRoute.pathPrefix(POST, "restart", withEditUser(postRestart)),

      GravityRoute.pathPrefix(POST, "start-all", withEditUser(postStartAll)),
      GravityRoute.pathPrefix(POST, "stop-all", withEditUser(postStopAll)),
      GravityRoute.pathPrefix(POST, "kill-all", withEditUser(postKillAll)),
      GravityRoute.pathPrefix(POST, "restart-all", withEditUser(postRestartAll)),

      GravityRoute.pathPrefix(POST, "autoplay-on-all", withEditUser(postAutoplayOnAll)),
      GravityRoute.pathPrefix(POST, "autoplay-off-all", withEditUser(postAutoplayOffAll))
    )

  def postAutoplay(user: User): Handler =
    seg2 { (id, autoplay) => _ =>
      // Only the exact segment "true" turns autoplay on, so "True" or "1" turns it off.
      DaemonManager.updateAutoplay(toId(id), autoplay.value == "true") map {
        case Left(lm) =>
          AuditHelper.send(user, success = false, id.value, "User Updated Autoplay", Some(lm.msg))
          BadRequestResponse(lm.msg)

        case Right(_) =>
          AuditHelper.send(user, success = true, id.value, "User Updated Autoplay", Some((autoplay.value == "true").toString))
          OkResponse()
      }
    }

  def postStart(user: User): Handler = seg1 { id => _ =>
    new StartAction(toId(id)).run() map toResponse(user, toId(id), "User Started")
  }

  /**
   * Besides stopping, the action is built with autoplayOff = true; the kill and restart endpoints
   * pass no such flag.
   */
  def postStop(user: User): Handler = seg1 { id => _ =>
    new StopAction(toId(id), autoplayOff = true).run() map toResponse(user, toId(id), "User Stopped")
  }

  def postKill(user: User): Handler = seg1 { id => _ =>
    new KillAction(toId(id)).run() map toResponse(user, toId(id), "User Killed")
  }

  def postRestart(user: User): Handler = seg1 { id => _ =>
    new RestartAction(toId(id)).run() map toResponse(user, toId(id), "User Restart")
  }

  /**
   * The bulk audit message embeds the requested ids, so an empty or unparsable body still runs the
   * action with an empty id set.
   */
  def postStartAll(user: User): Handler = withJsonBody { json => _ =>
    val ids = getIds(json)
    new StartAllAction(ids).run() map toAllResponse(user, ids, "User Start All " + ids.map(_.value))
  }

  def postKillAll(user: User): Handler = withJsonBody { json => _ =>
    val ids = getIds(json)
    new KillAllAction(ids).run() map toAllResponse(user, ids, "User Kill All " + ids.map(_.value))
  }

  def postRestartAll(user: User): Handler = withJsonBody { json => _ =>
    val ids = getIds(json)
    new RestartAllAction(ids).run() map toAllResponse(user, ids, "User Restart All " + ids.map(_.value))
  }

  def postStopAll(user: User): Handler = withJsonBody { json => _ =>
    val ids = getIds(json)
    new StopAllAction(ids, true).run() map toAllResponse(user, ids, "User Stop All " + ids.map(_.value))
  }

  def postAutoplayOnAll(user: User): Handler = withJsonBody { json => _ =>
    val ids = getIds(json)
    // Audit records for the autoplay bulk endpoints use "all" as the target and list the ids only
    // in the success detail.
    DaemonManager.updateAutoplayAll(ids, yesNo = true) map {
      case Left(lm) =>
        AuditHelper.send(user, success = false, "all", "User Updated Autoplays On", Some(lm.msg))
        BadRequestResponse(lm.msg)

      case Right(_) =>
        AuditHelper.send(user, success = true, "all", "User Updated Autoplays On", Some(ids.map(_.value).mkString(",")))
        OkResponse()
    }
  }

  def postAutoplayOffAll(user: User): Handler = withJsonBody { json => _ =>
    val ids = getIds(json)
    DaemonManager.updateAutoplayAll(ids, yesNo = false) map {
      case Left(lm) =>
        AuditHelper.send(user, success = false, "all", "User Updated Autoplays Off", Some(lm.msg))
        BadRequestResponse(lm.msg)

      case Right(_) =>
        AuditHelper.send(user, success = true, "all", "User Updated Autoplays Off", Some(ids.map(_.value).mkString(",")))
        OkResponse()
    }
  }

  /**
   * Curried so the action endpoints can pass it to map with the user, id and message already
   * applied.
   */
  def toResponse(user: User, id: DaemonId, msg: String)(result: ELMU): GravityResponse = {
    result match {
      case Left(lm) =>
        AuditHelper.send(user, success = false, id.value, msg, Some(lm.msg))
        // A failure message that looks like a JSON object goes out as a one-element JSON array
        // instead of a bad request; for example, {"a":1} becomes [{"a":1}].
        if (lm.msg.startsWith("{"))
          GravityResponse.json(s"[${lm.msg}]")
        else
          BadRequestResponse(lm.msg)

      case Right(_) =>
        AuditHelper.send(user, success = true, id.value, msg, None)
        OkResponse()
    }
  }

  def toAllResponse(user: User, ids: Set[DaemonId], msg: String)(result: ELMU): GravityResponse =
    result match {
      case Left(lm) =>
        AuditHelper.send(user, success = false, ids.map(_.value).mkString(","), msg, Some(lm.msg))
        lm match {
          // A list of log messages has its inner messages joined with commas inside brackets, so
          // two messages {"x":1} and {"y":2} give [{"x":1},{"y":2}]. Any other failure becomes a
          // bad request.
          case LogMessageList(logs) => GravityResponse.json("[" + logs.map(_.msg).mkString(",") + "]")
          case _ => BadRequestResponse(lm.msg)
        }

      case Right(_) =>
        AuditHelper.send(user, success = true, ids.map(_.value).mkString(","), msg, None)
        OkResponse()
    }

  def toId(seg: Segment): DaemonId = DaemonId(seg.value)

  def getIds(json: Json): Set[DaemonId] =
    // A body that is not an array gives an empty set, non-string elements are dropped, and
    // duplicates collapse, so ["a",1,"a"] yields just DaemonId("a").
    json.asArray.getOrElse(Vector.empty).flatMap(_.asString).map(DaemonId.apply).toSet
}
