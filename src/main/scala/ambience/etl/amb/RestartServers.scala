/*
 * Builds an ETL step that reads the first record of its input and, if the context grants the
 * mod-lifecycle privilege, asks the Lifecycle service for a restart and logs its reply. The step
 * then emits at most that first record and drops the rest.
 */
package ambience.etl.amb

import com.alvator.arch.{Elixir, LoggingHelperT}
import com.alvator.arch.LogMessage.Info
import monix.eval.Task
import monix.reactive.Observable

import ambience.api.Lifecycle
import ambience.etl.Builder.Context
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.PrivilegeHelper.withPrivilege
import ambience.module.UserDB.User

object RestartServers extends Builder with LoggingHelperT {
  val stepType = ETLStepType("amb.RestartServers")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Right(run(cxt))

  /**
   * Emits only the first record, or nothing on empty input, and only after the restart task has
   * finished.
   */
  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    Observable.fromTask(for {
      optDoc <- from.firstOptionL
      optUser <- userWithModLifecycle(cxt)
      _ <- run(cxt, optDoc, optUser)
    } yield optDoc).flatMap(Observable.fromIterable(_))

  def userWithModLifecycle(cxt: Context): Task[Option[User]] = withPrivilege(cxt, "mod-lifecycle")

  /**
   * Without both a user and a record, the restart is skipped and the task still succeeds.
   */
  def run(cxt: Context, optDoc: Option[ETLRecord], optUser: Option[User]): Task[Unit] = (optUser, optDoc) match {
    case (Some(user), Some(doc)) => doRun(cxt, user).map { _ => () }
    case _ => Task.unit
  }

  def doRun(cxt: Context, user: User): Task[Unit] =
    for {
      _   <- log.infoT("Requesting restart")
      _   <- cxt.logT(Info("Requesting restart"))
      msg <- Elixir.get[Lifecycle].restart(user)
      _   <- log.infoT(s"restart response: $msg")
      _   <- cxt.logT(Info(msg))
    } yield ()

}
