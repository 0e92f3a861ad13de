/*
 * Adapts the public daemon API to the ETL daemon model and DaemonManager. The companion object
 * copies values field by field between API types and model types. Every endpoint runs its body
 * through withModUser, which calls the body only when the user holds the mod-etl-daemon-api
 * privilege and otherwise yields an error result. Reads query DaemonManager and convert successes
 * back to API types. Add and delete send Add or Delete messages to DaemonManager, and lifecycle
 * endpoints run an action whose result passes through audit before being returned.
 */
package ambience.etl.daemon

import ambience.api.DaemonAPI.{DaemonId => ApiDaemonId}
import ambience.api.DaemonAPI.{Status     => ApiStatus}
import ambience.api.DaemonAPI.{Daemon     => ApiDaemon}
import ambience.api.DaemonAPI.{Job        => ApiJob}
import ambience.api.DaemonAPI.{RetryStrategy  => ApiRetryStrategy}
import ambience.arch._
import ambience.etl.daemon.action.all._
import ambience.etl.daemon.action._
import ambience.etl.daemon.Model.{Daemon, DaemonId}
import ambience.etl.daemon.Model.{Job, RetryStrategy}
import ambience.framework.SharedManager.{Add, Delete}
import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task

object DaemonAPI {

  def toId(id: ApiDaemonId): DaemonId = DaemonId(id.value)

  def toIds(ids: Set[ApiDaemonId]): Set[DaemonId] = ids.map(toId(_))

  /**
   * The nested job and retry strategy are rebuilt as API types, and the id's string value is
   * wrapped in an ApiDaemonId.
   */
  def fromDaemon(d: Daemon): ApiDaemon = ApiDaemon(
    ApiDaemonId(d._id),
    d.description,
    d.actual,
    d.preferred,
    d.autoplay,
    d.enabled,
    d.status,
    ApiJob(d.job.chainset, d.job.chain, d.job.parameters),
    ApiRetryStrategy(d.retryStrategy.rtype, d.retryStrategy.count, d.retryStrategy.retriesRemaining, d.retryStrategy.strategy))

  /**
   * Mirrors fromDaemon field for field, so converting one way and then back keeps every field
   * shown here.
   */
  def toDaemon(d: ApiDaemon): Daemon = Daemon(
    d._id.value,
    d.description,
    d.actual,
    d.preferred,
    d.autoplay,
    d.enabled,
    d.status,
    Job(d.job.chainset, d.job.chain, d.job.parameters),
    RetryStrategy(d.retryStrategy.rtype, d.retryStrategy.count, d.retryStrategy.retriesRemaining, d.retryStrategy.strategy))

  def fromDaemons(daemons: List[Daemon]): List[ApiDaemon] = daemons.map(fromDaemon)

}

class DaemonAPI extends ambience.api.DaemonAPI with LoggingHelper2 {

  import DaemonAPI._

  override def get(user: User, id: ApiDaemonId): TELM[ApiDaemon] =
    withModUser(user) { () =>
      // An error from the manager is passed on unchanged, and only a found daemon is converted.
      DaemonManager.getDaemon(toId(id)).map {
        case Left(err)     => Left(err)
        case Right(daemon) => Right(fromDaemon(daemon))
      }
    }

  override def getAll(user: User, statuses: Set[ApiStatus]): TELM[List[ApiDaemon]] =
    withModUser(user) { () =>
      DaemonManager.getByStatuses(statuses.map(f => f.value))
    }.map {
      case Left(err)     => Left(err)
      case Right(daemons) => Right(fromDaemons(daemons))
    }

  override def add(user: User, daemon: ApiDaemon): TELM[Unit] =
    withModUser(user) { () =>
      val d = toDaemon(daemon)
      // The model daemon is serialized with circe's derived encoder, so the manager receives JSON
      // plus the requesting user rather than the typed value.
      DaemonManager(Add(user, d.asJson))
    }

  override def delete(user: User, id: ApiDaemonId): TELM[Unit] =
    withModUser(user) { () =>
      DaemonManager(Delete(user, id.value))
    }

  override def start(user: User, id: ApiDaemonId): TELMU =
    withModUser(user) { () =>
      // audit is partially applied here: its first parameter list is fixed, leaving an ELMU =>
      // ELMU function for map.
      new StartAction(toId(id)).run().map(audit(user, id.value, "API Started"))
    }

  override def stop(user: User, id: ApiDaemonId): TELMU =
    withModUser(user) { () =>
      new StopAction(toId(id), true).run().map(audit(user, id.value, "API Stopped"))
    }

  override def restart(user: User, id: ApiDaemonId): TELMU =
    withModUser(user) { () =>
      new RestartAction(toId(id)).run().map(audit(user, id.value, "API Restarted"))
    }

  override def kill(user: User, id: ApiDaemonId): TELMU =
    withModUser(user) { () =>
      new KillAction(toId(id)).run().map(audit(user, id.value, "API Killed"))
    }

  override def startAll(user: User, ids: Set[ApiDaemonId]): TELMU =
    withModUser(user) { () =>
      val res = new StartAllAction(toIds(ids)).run()
      // The audit object is the comma-joined ids, so ids a and b give "a,b" in set iteration
      // order.
      res.map(audit(user, idsToString(ids), "API Started All"))
    }

  override def stopAll(user: User, ids: Set[ApiDaemonId]): TELMU =
    withModUser(user) { () =>
      val res = new StopAllAction(toIds(ids), true).run()
      res.map(audit(user, idsToString(ids), "API Stopped All"))
    }

  override def restartAll(user: User, ids: Set[ApiDaemonId]): TELMU =
    withModUser(user) { () =>
      val res = new RestartAllAction(toIds(ids)).run()
      res.map(audit(user, idsToString(ids), "API Restarted All"))
    }

  override def killAll(user: User, ids: Set[ApiDaemonId]): TELMU =
    withModUser(user) { () =>
      val res = new KillAllAction(toIds(ids)).run()
      res.map(audit(user, idsToString(ids), "API Killed All"))
    }

  def idsToString(ids: Set[ApiDaemonId]): String = ids.map(_.value).mkString(",")

  /**
   * Sends the audit event as a side effect and then returns an equivalent result; the error
   * message is attached only on failure.
   */
  private def audit(user: User, obj: String, msg: String)(result: ELMU): ELMU = result match {
    case Left(err) =>
      AuditHelper.send(user, success = false, obj, msg, Some(err.msg))
      left(err)
    case Right(_)  =>
      AuditHelper.send(user, success = true, obj, msg, None)
      RUnit
  }

  /**
   * fn is a thunk, so the body, including conversions and action construction, is not evaluated
   * unless the privilege check passes; on denial the error is logged when the returned Task runs.
   */
  private def withModUser[T](user: User)(fn: () => TELM[T]): TELM[T] = {
    if (user.privileges.contains("mod-etl-daemon-api")) fn()
    else Task.now(leftError("User Doesn't have mod-etl-daemon-api privileges"))
      .map { res => log.error("User Doesn't have mod-etl-daemon-api privileges"); res }
  }
}
