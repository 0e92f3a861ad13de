/*
 * Runs scheduled listener callbacks on a tick. Listeners register in an in-memory map, and
 * `notify` stores items through the notifier. After the configured startup ticks have been
 * skipped, each tick reads the stored start minute and fetches the items eligible since then. It
 * runs each item's callback, records the item's status and moves the start to the tick's minute.
 * An atomic flag drops a tick while another is still running, and about once an hour old log
 * records are deleted.
 */
package ambience.agenda

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.{Success, Failure}
import java.util.concurrent.atomic.AtomicBoolean

import org.mongodb.scala.bson.BsonInt32

import io.circe.Json
import io.circe.generic.auto._

import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable

import com.mongodb.MongoTimeoutException

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.arch.util.ConfigUtil
import com.alvator.codex.{CodexDB, CodexFilter}

import ambience.util.ExceptionUtil

import Agenda._

object AmbienceAgenda {

  final case class Config(
    `startup-delay`     : Int,
    collection          : String,
    metadata            : String,
    `log-retention-days`: Int
  )

}

class AmbienceAgenda(codexDB: CodexDB) extends Register with Runner[Task] with LoggingHelper2 {

  import AmbienceAgenda._
  import ExceptionUtil.getMessage

  // ----- constants -----

  implicit val scheduler: Scheduler = monix.execution.Scheduler.global

  /**
   * `deleteOldLogs` runs only on ticks whose epoch minute is divisible by this: minute 1440
   * qualifies, 1441 does not.
   */
  val ReclaimFrequency: Int = 60 /* minutes */

  lazy val config: Config = {
    // A decode failure is logged and then thrown, so the first access fails; construction touches
    // `config` through the notifier.
    ConfigUtil.decode[Config](Elixir.get[com.typesafe.config.Config].getConfig("ambience.agenda")) match {
      case Right(config) => config
      case Left(err)     =>
        log.error(s"Error reading ambience.agenda: $err")
        throw new RuntimeException("Cannot start AmbienceAgendaNotifier: " + err)
    }
  }

  // ----- private state -----

  private val notifier: AmbienceAgendaNotifier = {
    // Blocks the constructor for up to 10 seconds, and a timeout or failure here throws out of
    // construction.
    Await.result(AmbienceAgendaNotifier(codexDB, config).runToFuture, FiniteDuration(10, SECONDS))
  }

  private val listeners: scala.collection.mutable.HashMap[ListenerId, Listener] =
    new scala.collection.mutable.HashMap()

  /**
   * Counts down once per `tick`; with a startup delay of 3, the first three ticks do nothing and
   * the fourth runs `doTick`.
   */
  private var skipTick: Int = config.`startup-delay`

  /** Set while a doTick run is in flight; overlapping ticks are skipped. */
  private val tickRunning: AtomicBoolean = new AtomicBoolean(false)

  // ----- register -----

  def add(listener: Listener): Unit = {
    val id: ListenerId = listener.listenerId
    listeners += (id -> listener)
  }

  def remove(listenerId: ListenerId): Unit = {
    listeners -= listenerId
  }

  // ----- runner -----

  def isActive(listenerId: ListenerId): Task[Boolean] = notifier.isActive(listenerId)

  def notify(when: EpochMinute, listenerId: ListenerId, state: Json): Task[ItemId] = {
    notifier.notify(when, listenerId, state)
  }

  def cancel(id: ItemId): Unit = notifier.cancel(id)

  // ----- tick -----

  def tick(): Unit = {

    if (skipTick > 0)
      skipTick -= 1
    else
      doTick()
  }

  /**
   * The item is set to InProgress before the callback runs. Afterwards it becomes Finished with
   * the callback's result, or Failed with an error JSON. Items whose listener is not registered
   * here become NoListener without being called.
   */
  private def call(item: Item): Task[Unit] = {

    listeners.get(item.listenerId) match {

      case Some(listener) =>
        for {
          _ <- notifier.setStatus(item.id, Status.InProgress, None)
          _ <- listener.callback(item) match {
            case Success(result) =>
              notifier.setStatus(item.id, Status.Finished, Some(result))
            case Failure(ex) =>
              log.warn(s"Callback failed: ${item.listenerId} $ex")
              val result: Result = Result(Json.fromFields(List("error" -> Json.fromString(getMessage(ex)))))
              notifier.setStatus(item.id, Status.Failed, Some(result))
          }
        }
        yield ()

      case None =>
        notifier.setStatus(item.id, Status.NoListener, None)
    }
  }

  private def doTick(): Unit = {

    // If another run holds the flag, this tick is dropped rather than queued.
    if (!tickRunning.compareAndSet(false, true))
      return

    val start = System.currentTimeMillis()
    // Captured before any work, so the stored start becomes the minute this tick began.
    val now   = EpochMinute.now

    val actions =
      for {
        from  <- notifier.getStart
        seq   <- notifier.getEligibleSince(from)
        _     <- taskDebug(s"${seq.size} items to process starting from $from")
        _     <- runTasks(seq).completedL
        // Any failure earlier in the chain skips this, leaving the start unchanged, so the next
        // tick fetches from the same point.
        _     <- proceed(start, now)
        _     <- if (now.value % ReclaimFrequency == 0) deleteOldLogs()
                 else Task.unit
      }
      yield ()

    // `guarantee` clears the flag on success, error or cancellation. Errors are only logged, and
    // `doTick` returns without waiting for the run.
    actions.guarantee(Task(tickRunning.set(false))).runToFuture(Scheduler.global).recover {
      case _: MongoTimeoutException => log.error("doTick unable to connect to database [MongoTimeoutException]")
      case ex: Exception            => log.error(s"Error caught in doTick: $ex", ex)
    }

    ()
  }

  def runTasks(seq: Seq[Item]): Observable[Unit] = {
    // Monix `flatMap` on Observable concatenates, so items are called one at a time in sequence
    // order.
    Observable.fromIterable(seq).flatMap { item => Observable.fromTask(call(item)).map(_ => ()) }
  }

  def proceed(start: Long, now: EpochMinute): Task[Unit] = {

    for {
      // Clamped at zero so a backward clock step cannot log a negative duration.
      elapsedTime <- Task(math.max(0L, System.currentTimeMillis() - start))
      _           <- taskDebug(s"Updating start to $now total tick elapsed time ${elapsedTime}ms")
      _           <- notifier.setStart(now)
    }
    yield ()
  }

  def deleteOldLogs(): Task[Unit] = {

    for {
      // The retention days are subtracted from now, and records whose `when` lies before that
      // minute are deleted.
      oldest <- Task(EpochMinute.now.addDays(config.`log-retention-days` * -1))
      cltn   <- codexDB.getCodexCollection(config.collection)
      reply  <- cltn.deleteManyT(CodexFilter.Lt("when", BsonInt32(oldest.value)))
      _      <- Task(log.info(s"Deleted ${reply.getDeletedCount} old agenda logs"))
    }
    yield ()
  }

  // ----- helpers -----

  def taskInfo(msg: => String): Task[Unit] = Task { log.info(msg) }

  def taskDebug(msg: => String): Task[Unit] = Task { log.debug(msg) }

}
