/*
 * Runs a periodic daemon-management cycle that starts once a matching "kernel/ready" event arrives
 * on the event bus. An init phase runs first, then a loop repeats every loopIntervalMs. On a
 * daemon runner, init waits startDelayMs, resets daemons, reclaims held daemons and takes daemons
 * in startup mode. Each later pass reclaims, bumps alive, resets retries and takes daemons. On a
 * node that is not a runner, each pass stops all daemons instead. Each private step logs and
 * swallows its own errors, so one failing step does not abort the rest of a pass.
 */
package ambience.etl.daemon

import ambience.SystemScheduler.global
import ambience.etl.daemon.Model.DaemonId
import ambience.etl.daemon.DaemonConfig.systemId
import ambience.etl.daemon.sys.settings.SystemSettings
import ambience.framework.EventBus
import monix.eval.Task

object DaemonLoop extends DaemonLogger {

  /**
   * Captured once when the object initializes, so filterNow passes only messages stamped strictly
   * after that moment and drops older ready events.
   */
  val now: Long = System.currentTimeMillis()
  def filterNow(msg: EventBus.Message): Boolean = msg.when > now
  def filterSystemId(msg: EventBus.Message): Boolean = msg.systemId == systemId

  def apply(): Unit = {
    // take(1) with firstL means only the first matching event triggers run(); later ready events
    // are ignored, and a stream failure is only logged.
    EventBus.events(msg => filterNow(msg) && filterSystemId(msg) && msg.eventType == "kernel/ready", 100).take(1)
      .mapEval { _ =>
        Task(run())
      }.firstL.onErrorHandle(ex => error(s"loop event bus failed ${ex.getMessage}"))
      .runAsyncAndForget

  }

  private def run(): Unit = {
    // Per-iteration errors are handled before loopForever, so one bad pass does not end the loop.
    // If an error still escapes, onErrorRestartLoop restarts the loop up to 10 times, each after
    // loopRestartDelayMs. After that the error reaches the last handler and is logged.
    val loopForeverTask = Task.unit.delayExecution(DaemonConfig.loopIntervalMs)
      .flatMap(_ => loopTask().map(_ => ()))
      .onErrorHandle(ex => error(s"loop failed ${ex.getMessage}"))
      .loopForever
      .onErrorRestartLoop(10) { (ex, maxRetries, retry) =>
        error(s"loop error failed ${ex.getMessage}")
        if (maxRetries > 0) {
          // try again after the restart delay
          retry(maxRetries - 1).delayExecution(DaemonConfig.loopRestartDelayMs)
        } else {
          // Give up, and signal the error downstream
          Task.raiseError(ex)
        }
      }.onErrorHandle(ex => error(s"loopForever failed ${ex.getMessage}"))

    (for {
      // initTask finishes before the loop starts, so the startup takeover completes before the
      // first periodic pass.
      _ <- initTask()
      _ <- loopForeverTask
    } yield ()).runAsyncAndForget

  }

  def initTask(): Task[Unit] = {
    DaemonExecutor.isDaemonRunner().flatMap {
      case true =>
        for {
          _ <- Task.unit.delayExecution(DaemonConfig.startDelayMs)
          _ <- resetDaemons()
          _ <- reclaimDaemons()
          _ <- takeDaemons(true)
        } yield ()
      case false => Task.unit
    }
  }

  def loopTask(): Task[Unit] = {
    DaemonExecutor.isDaemonRunner().flatMap {
      case true =>
        // Read when the pass runs; busy passes log at info and idle passes at debug.
        val count = DaemonExecutor.getCurrentDaemonsIds.size
        if (count > 0) log.info(s"Running ($count) Daemons") else log.debug(s"Running ($count) Daemons")

        (for {
          _ <- Task.now(())
          _ <- reclaimDaemons()
          _ <- bumpAlive()
          _ <- resetRetries()
          _ <- takeDaemons(false)
        } yield ()).onErrorHandle(ex => error(s"loop failed ${ex.getMessage}"))
      case false =>
        // Runs on every pass while this node is not a daemon runner.
        DaemonExecutor.stopAllDaemons()
    }
  }

  /**
   * Preferred daemons are taken first; non-preferred ones only after nonPreferredDaemonDelayMs.
   */
  private def takeDaemons(isStartup: Boolean): Task[Unit] = {
    for {
      _ <- takePreferredDaemons(isStartup)
      _ <- Task.unit.delayExecution(DaemonConfig.nonPreferredDaemonDelayMs)
      _ <- takeNonPreferredDaemons()
    } yield ()
  }

  private def takePreferredDaemons(isStartup: Boolean): Task[Unit] = {
    (for {
      _ <- infoT(s"Taking Preferred Daemons isStartup:$isStartup")
      _ <- DaemonExecutor.startPreferredDaemons(isStartup)
    } yield ()).onErrorHandle(ex => error(s"takePreferredDaemons failed ${ex.getMessage}"))
  }

  private def takeNonPreferredDaemons(): Task[Unit] = {
    // The id argument is unused. Left continues tailRecM and Right ends it. For example, with two
    // daemons available this gives Left, Left, then None becomes Right: three attempts, each
    // delayed by the take interval.
    def doTake(id: DaemonId): Task[Either[DaemonId, Unit]] = {
      DaemonExecutor.startNonPreferredDaemon().onErrorHandle { ex =>
        error(s"startNonPreferredDaemon failed ${ex.getMessage}")
        None
      }.map {
        case Some(daemonId) =>
          debug(s"Non Preferred Daemons $daemonId found")
          Left(daemonId)
        case None =>
          debug(s"No more Non Preferred Daemons found")
          Right(())
      }.delayExecution(DaemonConfig.nonPreferredDaemonTakeIntervalMs)
    }

    (for {
      _ <- infoT("Taking Non Preferred Daemons")
      // Takes one non-preferred daemon per step, each step delayed by
      // nonPreferredDaemonTakeIntervalMs. It stops when startNonPreferredDaemon returns None.
      // A failed attempt maps to None, so it stops until the next loop.
      _ <- Task.tailRecM(DaemonId(""))(id => doTake(id))
    } yield ()).onErrorHandle(ex => error(s"takeNonPreferredDaemons failed ${ex.getMessage}"))

  }

  private def reclaimDaemons(): Task[Unit] = {
    (for {
      _ <- infoT("Reclaiming Daemons")
      _ <- DaemonManager.reclaimDaemons(DaemonExecutor.getCurrentDaemonsIds)
    } yield ()).onErrorHandle(ex => error(s"reclaimDaemons failed ${ex.getMessage}"))
  }

  private def bumpAlive(): Task[Unit] = {
    (for {
      _ <- infoT("Bumping Alive")
      _ <- DaemonManager.bumpAlive(DaemonExecutor.getCurrentDaemonsIds)
    } yield ()).onErrorHandle(ex => error(s"bumpAlive failed ${ex.getMessage}"))
  }

  private def resetRetries(): Task[Unit] = {
    (for {
      _ <- infoT("Reset Retries")
      _ <- DaemonManager.resetRetries(DaemonExecutor.getCurrentDaemonsIds)
    } yield ()).onErrorHandle(ex => error(s"resetRetries failed ${ex.getMessage}"))
  }

  private def resetDaemons(): Task[Unit] = {
    (for {
      _ <- infoT("ResetActualNotInDaemonRunners")
      // If the settings fetch returns Left, the runner list becomes Nil, so an empty set is passed
      // on.
      list <- SystemSettings.fetchSettings().map {
        case Left(_) => Nil
        case Right(settings) => settings.daemonRunners
      }
      notInIds <- DaemonManager.getNotInDaemonRunners(list.toSet)
      _ <- infoT(s"ResetActual list:${notInIds.mkString(",")}")
      // Task.sequence runs the resets one after another, in list order.
      _ <- Task.sequence(notInIds.map(id => DaemonManager.resetRetries(id, true)))
      resetIds <- DaemonManager.getDaemonRunnersToReset()
      _ <- infoT(s"Reset list:${resetIds.mkString(",")}")
      _ <- Task.sequence(resetIds.map(id => DaemonManager.resetRetries(id, true)))
    } yield ()).onErrorHandle(ex => error(s"resetDaemons failed ${ex.getMessage}"))
  }

}
