/*
 * Runs a one-time recovery pass shortly after the scheduler system starts. First it clears the
 * in-progress marks that this system ID left on triggers, then it walks enabled, named triggers.
 * Each trigger whose next fire time has passed gets a fresh time, which is written back to
 * MongoDB. When the walk finishes, the module recomputes its upcoming firings.
 */
package ambience.scheduler

import ambience.scheduler.Model.*
import ambience.scheduler.SchedulerModule.SystemId
import ambience.scheduler.calendar.{CalendarManager, CalendarState}
import ambience.scheduler.trigger.TriggerCalc.CronError
import ambience.scheduler.trigger.{TriggerCalc, TriggerIO}
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.{CodexCollection, CodexFilter, CodexUpdate}
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonBoolean
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

import java.util.concurrent.TimeUnit

/*
Final step at startup of the Scheduler System
 */
class StartupProcess (module: SchedulerModule) extends LoggingHelper2 {

    /**
     * Delay in milliseconds before init runs.
     */
    val InitialDelay = 5000
    implicit lazy val scheduler: Scheduler = monix.execution.Scheduler.global

    lazy val cltnT = module.triggerManager.cltnT

    // Fires once at construction; runAsyncAndForget means init's errors are not awaited here.
    scheduler.scheduleOnce(InitialDelay, TimeUnit.MILLISECONDS, new Runnable {
      override def run(): Unit = StartupProcess.this.init().runAsyncAndForget
    })

    def init(): Task[Unit] =
      for
        cltn <- cltnT
        // Runs first, so triggers stuck from this system's crash are freed before the validity
        // pass.
        _ <- resetInProgressFromThisSystemId(cltn)  // crash before termination step
        _ <- checkTriggerValidity(cltn)
      yield ()

    def resetInProgressFromThisSystemId(cltn: CodexCollection): Task[Unit] =
      import CodexFilter.*
      import CodexUpdate.*

      val filter1 = Eq("status.inProgress", BsonBoolean(true))
      val filter2 = Eq("status.runningOn", BsonString(SystemId))
      val update1 = Set("status.inProgress", BsonBoolean(false))
      val update2 = Unset(("status.runningOn"))

      // Only triggers that are in progress and owned by this SystemId are cleared; nothing is
      // logged when none changed.
      cltn.updateManyT(And(filter1, filter2), Combine(update1, update2))
        .map(reply => if (reply.getModifiedCount > 0)
          log.info("Terminated in progress triggers after shutdown recovery: " + reply.getModifiedCount)
        )

    def checkTriggerValidity(cltn: CodexCollection): Task[Unit] =
      log.info("Checking trigger validity on " + SystemId)
      import CodexFilter.*
      val filters = And(Eq("enabled", BsonBoolean(true)), Exists("name"))
      val ob: Observable[Unit] =
        for doc <- cltn.findO(filters)
          trigger <- toTrigger(doc)             // JSON validity
          // Calendar state is reloaded for every matched document.
          calendarState <- Observable.fromTask(CalendarManager.loadState())
          updated <- modifyFireTimeIfNeeded(trigger, calendarState)
          _ <- module.updateMongoDBFireTime(updated)
        yield ()
      // computeNextFirings runs only after the whole stream, including every fire-time write, has
      // completed.
      ob.completedL.map(_ => module.computeNextFirings())

    def toTrigger(doc: Document): Observable[Trigger] =
      TriggerIO.decodeTrigger(doc) match
        case Right(t)  => Observable.now(t)
        // Undecodable documents are logged and skipped, never updated.
        case Left(err) => log.info("parse failed in loadTrigger: " + err)
                          Observable.empty

    def modifyFireTimeIfNeeded(trigger: Trigger, calendarState: CalendarState): Observable[Trigger] =
      // A missing nextFireTime becomes 0, so it is handled as a past time.
      val nextFire = trigger.status.nextFireTime.map(_.ms).getOrElse(0L)
      if nextFire < module.clock.now then                          // in past
        val tc = TriggerCalc(module.clock, trigger, calendarState)
        tc.run() match
          case TriggerCalc.NextTime(newTime) =>
            val status = trigger.status.copy(nextFireTime = Some(newTime))
            Observable.now(trigger.copy(status = status))
          // Cron errors and completed triggers emit nothing, so their stored time stays unchanged.
          case CronError(err) => Observable.empty
          case TriggerCalc.Completed => Observable.empty
      else
        // Fire times not in the past need no write.
        Observable.empty

}
