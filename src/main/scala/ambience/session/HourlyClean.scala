/*
 * Deletes stored sessions whose expiry lies more than an hour in the past, driven by an agenda.
 * Building an HourlyClean registers a listener; each agenda callback runs the cleanup, which then
 * queues the next run an hour later. The callback waits at most 30 seconds and reports the deleted
 * count as a JSON result.
 */
package ambience.session

import scala.concurrent.{Await, ExecutionContext}
import scala.concurrent.duration.DurationInt
import scala.util.Try

import com.alvator.arch.LoggingHelper2
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.model.Filters

import ambience.agenda.Agenda
import ambience.agenda.Agenda.{EpochMinute, Listener, ListenerId, Result}

object HourlyClean {
  /**
   * Subtracted from the clock time to give the cutoff, e.g. now 10,000,000 gives 6,400,000.
   */
  val OneHourMS: Long = 3600000L
}

class HourlyClean(sessionManager: SessionManagerImpl) extends LoggingHelper2 {
  implicit val exeCxt: ExecutionContext = sessionManager.exeCxt

  import HourlyClean._

  val listenerId = ListenerId("session-cleaner")
  val agendaListener = Listener(listenerId, callback)
  // The listener is added before the first notify is queued below.
  sessionManager.agenda.add(agendaListener)
  // The first run is queued only when no earlier start left one waiting.
  sessionManager.agenda.isActive(listenerId).flatMap { active =>
    if (active) Task.unit else sessionManager.agenda.notify(EpochMinute.now.addHours(1), listenerId, io.circe.Json.obj())
  }.runAsyncAndForget(Scheduler.global)

  private def callback(item: Agenda.Item) =
    // A timeout or failed deletion becomes a Failure instead of a thrown exception.
    Try(Await.result(run.runToFuture(Scheduler.global), 30.seconds)).map { msg =>
      Result(io.circe.Json.fromFields(List(("result", io.circe.Json.fromString(msg)))))
    }

  // Deletes sessions that expired more than an hour ago, then schedules the next run in an hour.
  private def run = for {
    _          <- Task(log.info("Cleaning sessions"))
    anHourAgo  <- Task(sessionManager.clock.now - OneHourMS)
    // Strict less-than, so a session expiring exactly at the cutoff is kept.
    expiredSessions <- Task(Filters.lt("expiresAt", new org.bson.BsonDateTime(anHourAgo)))
    reply      <- sessionManager.sessions.deleteManyT(expiredSessions)
    // Reached only after the delete succeeds, because the for-comprehension stops at the first
    // failing step.
    _          <- sessionManager.agenda.notify(EpochMinute.now.addHours(1), listenerId, io.circe.Json.obj())
  } yield s"${reply.getDeletedCount} sessions cleaned"
}
