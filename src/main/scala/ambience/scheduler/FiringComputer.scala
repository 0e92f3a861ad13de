/*
 * Finds the enabled, idle trigger with the earliest next fire time, schedules a single Firing for
 * it, and keeps each trigger's in-progress state in the triggers collection. The companion object
 * holds, in one atomic holder shared by the whole process, the one pending firing that may exist
 * at a time. Installing a new firing cancels the one it replaces. okToStart and okToRunNow claim a
 * trigger by switching status.inProgress from false to true. onStop releases the claim by deleting
 * a run-once trigger or writing its next fire time, then asks the module to recompute firings.
 */
package ambience.scheduler

import java.util.concurrent.TimeUnit

import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document

import monix.eval.Task
import monix.execution.{Cancelable, Scheduler}
import monix.execution.atomic.{Atomic, AtomicAny}

import com.alvator.codex._

import com.alvator.arch.{Finished, LoggingHelper2}

import Model._
import trigger._
import calendar.{CalendarManager, CalendarState}

object FiringComputer extends LoggingHelper2 {
  sealed trait UpdateInstruction {
    def description: String
  }
  case object DeleteTriggerAfterRunOnce extends UpdateInstruction {
    override def description = "delete"
  }
  final case class UpdateTrigger(updates: CodexUpdate) extends UpdateInstruction {
    override def description = "modify"
  }

  /**
   * Replacing the held Cancelable, with a new one or with None, cancels the previous one, so a
   * superseded firing does not run.
   */
  final case class FiringHolder(optCancel: Option[Cancelable]) {
    def withCancelable(c: Cancelable): FiringHolder = {
      // if there already was a scheduled firing, we cancel it
      optCancel.foreach(_.cancel())
      FiringHolder(Some(c))
    }
    def withNone(): FiringHolder = {
      optCancel.foreach(_.cancel())
      FiringHolder(None)
    }
  }
  private val nextFiring: AtomicAny[FiringHolder] = Atomic(FiringHolder(None))
  /**
   * Compare-and-set loop: on a concurrent change it rereads the holder and retries until its own
   * swap succeeds.
   */
  def setNextFiring(c: Cancelable): Unit = {
    @annotation.tailrec
    def loop(): Unit = {
      val current = nextFiring.get()
      val update  = current.withCancelable(c)
      if (!nextFiring.compareAndSet(current, update)) loop()
    }
    loop()
  }
  def removeNextFiring(): Unit = {
    @annotation.tailrec
    def loop(): Unit = {
      val current = nextFiring.get()
      val update  = current.withNone()
      if (!nextFiring.compareAndSet(current, update)) loop()
    }
    loop()
  }

  /**
   * A document that fails to decode is logged and becomes None, so getNextTrigger reports no
   * trigger rather than failing.
   */
  def toTrigger(doc: Document): Option[Trigger] = {
    import TriggerIO.decodeTrigger
    decodeTrigger(doc) match {
      case Right(t)  => Some(t)
      case Left(err) => log.warn(s"Can't parse trigger ${doc.toJson()}: ${err}"); None
    }
  }
}
class FiringComputer(val module: SchedulerModule) {
  import SchedulerModule._
  import FiringComputer._

  /**
   * The grace period in milliseconds. A trigger whose fire time is at most this far in the past is
   * still eligible.
   */
  lazy val WindowOfOpportunityMs =
    config.getDuration("gracePeriod", TimeUnit.MILLISECONDS)

  implicit lazy val scheduler: Scheduler = Scheduler.global

  /**
   * Clears the pending firing first, so a firing chosen by an earlier computation cannot run while
   * the next one is being worked out.
   */
  def run(): Unit = {
    log.info("Computing next firing")
    removeNextFiring()
    (for {
      optNext <- getNextTrigger()
    } yield {
      optNext match {
        case Some(t) =>
          // Delay until the trigger is due. With nextFireTime 10500 and now 10000 it is 500 ms. A
          // late time within the grace period, or a missing one (0 minus now), clamps to 0 and
          // fires at once.
          val waitTime =
            math.max(0L, t.status.nextFireTime.map(_.ms).getOrElse(0L) - module.clock.now)
          log.info(s"scheduling next firing in ${waitTime}ms (${t.name})")
          // The exception is raised inside the Task, so onErrorHandle below logs it and nothing is
          // scheduled.
          val tidn = TriggerIdName(t._id.getOrElse(throw new RuntimeException("Trigger has no _id")), t.name)
          setNextFiring(
            scheduler.scheduleOnce(waitTime, TimeUnit.MILLISECONDS, new Firing(module.clock, this, tidn))
          )
        case None =>
          log.info(s"No triggers eligible for firing")
      }
    }).onErrorHandle[Unit] { ex =>
        log.error(s"Error computing next firing: ${ex}", ex)
      }
      .runAsyncAndForget
  }

  def getNextTrigger(): Task[Option[Trigger]] = {
    // An ascending sort with limit 1 yields only the eligible trigger due soonest.
    val closestToNow = CodexFindOptions.Ascending("status.nextFireTime.ms")
    val findOptions  = CodexFindOptions(limit = Some(1), sort = Some(closestToNow))
    for {
      nowMs   <- module.clockNow()
      cltn    <- Collections.triggersCltnT
      optNext <- cltn.findO(nextTriggerFilter(nowMs), findOptions).firstOptionL
    } yield optNext.flatMap(toTrigger)
  }

  /**
   * Claims the trigger only if it is enabled and not in progress. A modified count of 1 means this
   * call won the claim. Firings are recomputed because a claimed trigger no longer matches
   * nextTriggerFilter.
   */
  def okToStart(t: TriggerIdName): Task[Boolean] = {
    val filter = {
      import CodexFilter._
      And(
        Eq("_id", BsonString(t._id)),
        Eq("enabled", BsonBoolean(true)),
        Eq("status.inProgress", BsonBoolean(false))
      )
    }
    val update = {
      import CodexUpdate._
      Combine(Set("status.inProgress", BsonBoolean(true)), Set("status.runningOn", BsonString(SchedulerModule.SystemId)))
    }
    for {
      cltn   <- Collections.triggersCltnT
      result <- cltn.updateOneT(filter, update)
    } yield {
      module.computeNextFirings()
      result.getModifiedCount == 1L
    }
  }

  /**
   * Same claim as okToStart, but it does not require the trigger to be enabled and does not
   * recompute firings.
   */
  def okToRunNow(tidn: TriggerIdName): Task[Boolean] = {
    val filter = {
      import CodexFilter._
      And(
        Eq("_id", BsonString(tidn._id)),
        Eq("status.inProgress", BsonBoolean(false))
      )
    }
    val update = {
      import CodexUpdate._
      Combine(Set("status.inProgress", BsonBoolean(true)), Set("status.runningOn", BsonString(SchedulerModule.SystemId)))
    }
    for {
      cltn   <- Collections.triggersCltnT
      result <- cltn.updateOneT(filter, update)
      _      <- Task(log.info(s"runningOn: ${SchedulerModule.SystemId}"))
      ok     <- Task(result.getModifiedCount == 1L)
    } yield ok
  }

  /**
   * The filter matches only a trigger still marked in progress, so a claim cleared by
   * forceInProgressFalse makes the delete or update count 0. That case is logged as an error, yet
   * the Task still yields Finished.
   */
  def onStop(t: Trigger, previousFireTime: Long): Task[Finished] = {
    val filter = {
      import CodexFilter._
      And(
        Eq("_id", BsonString(t._id.getOrElse(""))),
        Eq("status.inProgress", BsonBoolean(true))
      )
    }

    for {
      _             <- Task(log.info(s"${t.name} onStop"))
      calendarState <- CalendarManager.loadState()
      instruction   <- Task(nextUpdate(t, previousFireTime, calendarState))
      cltn          <- Collections.triggersCltnT
      resultCount <- instruction match {
        case DeleteTriggerAfterRunOnce => cltn.deleteOneT(filter).map(_.getDeletedCount)
        case UpdateTrigger(updates)    => cltn.updateOneT(filter, updates).map(_.getModifiedCount)
      }
      _ <- Task {
        if (resultCount == 1L) {
          log.info(s"stop ${t.name} (${instruction.description}) completed")
        } else {
          log.error(s"stop did not manage to ${instruction.description} the trigger ${t.name} inProgress")
        }
        module.computeNextFirings()
      }
    } yield Finished
  }

  /**
   * Clears the claim whatever the current state, and drops runningOn.
   */
  def forceInProgressFalse(t: TriggerIdName): Task[Unit] = {
    import CodexUpdate._
    val filter = CodexFilter.Eq("_id", BsonString(t._id))
    val updates = Combine(
      Set("status.inProgress", BsonBoolean(false)),
      Unset("status.runningOn")
    )
    for {
      _    <- Task(log.info(s"force inProgress ${t.name} false"))
      cltn <- Collections.triggersCltnT
      _    <- cltn.updateOneT(filter, updates)
    } yield ()
  }

  // enabled, idle triggers whose next fire time is no older than the grace period
  private def nextTriggerFilter(nowMs: Long): CodexFilter = {
    import CodexFilter._
    // With a grace of 60000 and now 1000000, a trigger is eligible only if nextFireTime.ms is at
    // least 940000. A trigger whose nextFireTime was nulled does not match the comparison.
    And(
      Exists("name"),
      Eq("enabled", BsonBoolean(true)),
      Eq("status.inProgress", BsonBoolean(false)),
      Gte("status.nextFireTime.ms", BsonInt64(nowMs - WindowOfOpportunityMs))
    )
  }

  /**
   * A run-once trigger is deleted. Every other trigger is released, gets its previous fire time
   * recorded and gets a new nextFireTime. A cron error or a completed schedule nulls nextFireTime,
   * which keeps the trigger out of later selections.
   */
  private def nextUpdate(t: Trigger, previousFireTime: Long, calendarState: CalendarState): UpdateInstruction = {
    import CodexUpdate._
    if (isRunOnce(t)) DeleteTriggerAfterRunOnce
    else {
      val tc = new TriggerCalc(module.clock, t, calendarState)
      val nextUpdateValue = tc.run() match {
        case TriggerCalc.NextTime(nextFireTime) => {
          Set("status.nextFireTime", BsonDocument("ms" -> BsonInt64(nextFireTime.ms)))
        }
        case TriggerCalc.CronError(err) => {
          log.error(s"Can't calculate next fire time for ${t.name} due to cron error: $err")
          Set("status.nextFireTime", BsonNull())
        }
        case TriggerCalc.Completed => Set("status.nextFireTime", BsonNull())
      }
      UpdateTrigger(
        Combine(
          Set("status.inProgress", BsonBoolean(false)),
          Set("status.previousFireTime", BsonDocument("ms" -> BsonInt64(previousFireTime))),
          Unset("status.runningOn"),
          nextUpdateValue
        )
      )
    }
  }

  /**
   * Only a CronOnce schedule counts as run-once.
   */
  private def isRunOnce(t: Trigger): Boolean = {
    t.info.cron match {
      case _: CronOnce => true
      case _           => false
    }
  }
}
