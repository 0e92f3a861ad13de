/*
 * Shuts the application down after a run of idle ticks. While the enabled flag holds, each tick
 * reads the active session count: any session resets an atomic counter, zero sessions raise it,
 * and reaching the limit clears the flag and starts a shutdown that stops the web side, writes an
 * audit record, then shuts the launcher down.
 */
package ambience.session

import ambience.module.{Launcher, ProjectConfig}
import com.alvator.api.AuditAPI.{AuditAppender, AuditMessage, Component, Success}
import com.alvator.arch.{LoggingHelper2, MinuteMinder}
import monix.eval.Task
import monix.execution.Scheduler
import monix.execution.atomic.{AtomicBoolean, AtomicInt}

class IdleWatcher(launcher: Launcher,
                  projectConfig: ProjectConfig,
                  sessionManager: SessionManager,
                  minuteMinder: MinuteMinder,
                  auditAppender: AuditAppender)
    extends LoggingHelper2 {

  implicit val scheduler: Scheduler = monix.execution.Scheduler.global

  val auditComponent: Component = Component("kernel", "idle-watcher")

  lazy val Enabled: Boolean = projectConfig.config.getBoolean("ambience.idle-watcher.enabled")
  lazy val ShutDownAfter: Long =
    // toMinutes truncates, so a duration under a minute gives 0, which max raises to 1.
    Math.max(1, projectConfig.config.getDuration("ambience.idle-watcher.shutdown-after").toMinutes)

  private val zeroCount = AtomicInt(0)
  private val enabled = AtomicBoolean(Enabled)

  if (Enabled) {
    log.info(s"Enabled with shutdown after $ShutDownAfter minutes")
  }

  def tick(): Unit =
    if (enabled.get()) {
      // Errors are only logged; the future is not awaited.
      run().runToFuture.recover { case x => log.error(s"Tick error: $x", x) }
    }

  // Counts consecutive ticks without active sessions and shuts down once the limit is reached
  def run(): Task[Unit] =
    sessionManager.getActiveSessionCount.map { sessionCount =>
      log.debug(s"Active sessions: $sessionCount, zeroCount: ${zeroCount.get()}")
      if (sessionCount == 0) {
        // The check precedes the increment, so with a limit of 3 the fourth idle tick shuts down.
        if (zeroCount.get() >= ShutDownAfter) {
          // Cleared first so later ticks skip run and cannot start a second shutdown.
          enabled.set(false)
          doShutdown().runAsyncAndForget
        } else zeroCount.add(1)
      } else zeroCount.set(0)
    }

  def doShutdown(): Task[Unit] =
    for {
      _ <- Task(log.info("Web terminate starting"))
      _ <- launcher.terminateWeb(projectConfig)
      _ <- Task(log.info("Shutdown starting"))
      _ <- Task(auditAppender.append(AuditMessage("", auditComponent, Success("Ambience", "Shutdown"))))
      _ <- Task(launcher.shutdown())
    } yield ()

}
