/*
 * Runs one daemon's ETL chain and reacts to kill, stop and restart events from the event bus.
 * Constructing a runner registers it with the executor and starts a watcher that passes matching
 * bus events to handlers, which mainly update status in the store. Stop, restart and reclaim
 * outcomes come back as exceptions from the chain, and runDaemon maps them to doStop, doRestart or
 * doReclaim. run starts doRun under a lock, keeps the new future in cancelable and cancels the
 * previous one. Other failures go through doFail, which may schedule run(Retry) after a delay.
 */
package ambience.etl.daemon

import DaemonEvent.{Failed, Kill, KillCompleted, Reclaim, Restart, RestartCompleted, StartCompleted, Stop, StopCompleted, extractEvent, fireEvent, fireErrorEvent, fireErrorEventT}
import DaemonExecutor.{addCurrentDaemon, canRunDaemons, isDaemonRunner, removeCurrentDaemon, dropCurrentDaemon}
import DaemonLoop.filterNow
import DaemonManager.{getDaemon, resetRetries, updateAutoplay, updateRetries, updateStatusFailed, updateStatusIdle, updateStatusRestarting, updateStatusRunning, updateStatusStopping}
import Model.DaemonId
import UserHelper.getUser
import AuditHelper.sendT

import ambience.SystemScheduler
import ambience.api.ChainRunner.ChainIdSpec
import ambience.api.{ChainRunner, Notifications}
import ambience.arch.{EitherTELM, ELM, RUnit, TELM, TRUnit}
import ambience.framework.EventBus.events
import ambience.module.UserDB.User
import cats.effect.ExitCase
import org.bson.BsonBoolean
import com.alvator.arch.Elixir.get
import com.alvator.arch.LogMessage
import io.circe.parser.parse
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler.global
import monix.execution.CancelableFuture
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.Document
import DaemonRunner.RunMode

import scala.concurrent.duration.{FiniteDuration, SECONDS}

/**
 * startUUID is echoed only in the StartCompleted event of a Start-mode run.
 */
class DaemonRunner(daemon: Model.Daemon, startUUID: String = "") extends DaemonLogger {
  lazy private val chainRunner = get[ChainRunner]
  private var cancelable: Option[CancelableFuture[Unit]] = None
  /**
   * Set by cancel and checked under the same lock in run, so once set no later run starts, whether
   * retry, restart or start.
   */
  private var cancelled = false
  /**
   * Written by the event handlers and read later when the completion events fire; both are null
   * until such an event arrives.
   */
  private var stopUUID, restartUUID: String = _
  val id: DaemonId = DaemonId(daemon)
  addCurrentDaemon(id, this)   //add to executor

  val watcher: CancelableFuture[Unit] =
    // mapEval handles events one at a time in arrival order; the stream runs until destroy cancels
    // it.
    events(filterNow, 100).mapEval(msg => eventBusUpdate(extractEvent(msg.eventType), msg.doc)).completedL.runToFuture(global)
  
  /**
   * Events for other daemon ids fall through to the no-op case.
   */
  def eventBusUpdate(eventType: DaemonEvent, doc: Document): Task[Unit] = eventType match {
    case e: Kill if e.id == id => handleKill(e)
    case e: Stop if e.id == id => stopDaemon(e, doc)
    case e: Restart if e.id == id => restartDaemon(e)
    case _ => Task.unit
  }
  
  def handleKill(evt: Kill): Task[Unit] =
    // Autoplay is switched off before the status changes. If the idle update fails, the run is not
    // cancelled and the runner stays registered.
    updateAutoplay(id, false) >>
    updateStatusIdle(id).flatMap {
      case Left(msg) => errorT("Kill failed " + msg.msg) >> fireErrorEventT(id, "Kill failed " + msg.msg).map(_ => ())
      case Right(_) =>
        infoT("Kill called " + id) >>
        cancelT() >>
        Task(removeCurrentDaemon(id)) >>
        fireEvent(KillCompleted(id, evt.uuid)).map(_ => ())
    }
  
  def run(mode: RunMode): Task[Unit] = {
    // The previous future is captured before the node check and cancelled only after its
    // replacement is stored.
    val oldCancelable = cancelable
    isDaemonRunner() map {
      // If this node is not a daemon runner, or daemons cannot run, nothing starts and the task
      // still completes.
      case true if canRunDaemons() => synchronized {
        if (!cancelled) {
        addCurrentDaemon(id, this)   // listed again when it runs again (restart, retry)
        cancelable = Some(doRun(mode).map {
          case Left(lm) => fireErrorEvent(id, "Start failed " + lm.msg)
          case Right(_) =>
        }(SystemScheduler.global).recover{case ex: Throwable => error(ex.getMessage)}(SystemScheduler.global))
        oldCancelable.foreach(_.cancel())
        }
      }
      case _ =>
    }
  }
  
  def doRun(mode: RunMode): CancelableFuture[ELM[Unit]] = (for {
    user <- EitherTELM(getUser map {_.toRight(LogMessage.Error("No Daemon user found"))})
    _ <- EitherTELM(updateStatusRunning(id))
    // A Retry keeps the stored retry counter so the countdown in tryRetry continues; every other
    // mode resets it.
    _ <- if (mode == DaemonRunner.Retry) EitherTELM(TRUnit) else EitherTELM(resetRetries(id, false))
    // The completion event fires before the chain starts, because runDaemon only returns once the
    // chain has finished.
    _ <- EitherTELM(fireRunCompleteEvent(mode))
    _ <- EitherTELM(runDaemon(user))
  } yield ()).value.runToFuture(SystemScheduler.global)   //kicks off the daemon
  
  def fireRunCompleteEvent(mode: RunMode): TELM[Unit] = debugT("fireRunCompleteEvent called").flatMap(_ => mode match {
    case DaemonRunner.Autoplay => TRUnit
    case DaemonRunner.Start => fireEvent(StartCompleted(id, startUUID)).map(_ => RUnit)
    case DaemonRunner.Retry => TRUnit
    case DaemonRunner.Restart => fireEvent(RestartCompleted(id, restartUUID)).map(_ => RUnit)
  })

  def runDaemon(user: User): TELM[Unit] = {
    val spec = ChainIdSpec(daemon.job.chainset, daemon.job.chain)
    debugT("ETL Spec:" + spec).flatMap(_ => chainRunner.runChain(user, spec,
      Observable(Document(buildInitJSON().noSpaces))
    ).completedL.onErrorRecoverWith {
      // Control-flow exceptions are matched first; any other throwable is treated as a real
      // failure.
      case StopException(dId) => doStop(dId)
      case RestartException(dId) => doRestart(dId)
      case ReclaimException(dId) => doReclaim(dId)
      case ex: Throwable => doFail(ex)
    }.map(_ => RUnit)) //should only execute when the chain has completed
  }
  
  def stopDaemon(evt: Stop, doc: Document): Task[Unit] = {
    stopUUID = evt.uuid
    // The autoplayOff flag in the event document is passed with the stopping status.
    updateStatusStopping(id, isAutoplayOff(doc)).map {
      case Left(lm) => error("stop failed " + lm.msg); fireErrorEvent(id, "Stop failed " + lm.msg)
      case Right(_) =>
    }
  }
  
  def restartDaemon(evt: Restart): Task[Unit] = {
    restartUUID = evt.uuid
    updateStatusRestarting(id).map {
      case Left(lm) => error("restart failed " + lm.msg); fireErrorEvent(id, "Restart failed " + lm.msg)
      case Right(_) =>
    }
  }
  
  /**
   * The runner is dropped and then listed again by run, so it stays the same instance across the
   * restart.
   */
  def doRestart(dId: DaemonId): Task[Unit] = {
    if (canRunDaemons() && id == dId) {
      debugT("restarted") >>
      sendT(true, "DaemonRunner", "Restarted", Some(id)) >>
      dropCurrentDaemonT() >>
      run(DaemonRunner.Restart).map(_ => ())
    } else Task.unit
  }
  
  /**
   * Unlike restart and reclaim, stop removes the runner rather than dropping it, then echoes the
   * stored stopUUID.
   */
  def doStop(dId: DaemonId): Task[Unit] =
    if (id == dId)
      debugT("stop") >>
      sendT(true, "DaemonRunner", "Stopped", Some(id)) >>
      removeCurrentDaemonT() >>
      fireEvent(StopCompleted(id, stopUUID)).map(_ => ())
    else Task.unit
  
  def doReclaim(dId: DaemonId): Task[Unit] =
    if (id == dId)
      debugT("reclaim") >>
      sendT(true, "DaemonRunner", "Reclaim", Some(id)) >>
      dropCurrentDaemonT() >>
      fireEvent(Reclaim(id)).map(_ => ())
    else Task.unit
  
  /**
   * Logging, audit, failed status, dropping and the Failed event run in order before the retry
   * decision; guaranteeCase logs how the whole chain ended.
   */
  def doFail(ex: Throwable): Task[Unit] = {
    errorT("Failed: " + ex)
      .flatMap(_ => sendT(false, "DaemonRunner", "Failed", Some(id + " " + ex)))
      .flatMap(_ => updateStatusFailed(id, Option(ex.getMessage).getOrElse("Unknown Error")))
      .flatMap(_ => dropCurrentDaemonT())
      .flatMap(_ => fireEvent(Failed(id), Document("error" -> BsonString(String.valueOf(ex)))))
      .flatMap(_ => tryRetry(ex).map(_ => ()))
  }.guaranteeCase {
    case ExitCase.Completed => infoT("Completed guarantee")
    case ExitCase.Error(e) => infoT("Error guarantee " + e)
    case ExitCase.Canceled => infoT("Canceled guarantee")
  }
  
  def tryRetry(ex: Throwable): Task[Unit] = getDaemon(id).flatMap {
    case Left(lm) => errorT(lm.msg)
    case Right(daemon) =>
      // For example, with 3 retries remaining the runner waits 10s, stores 2 and reruns. Later
      // failures wait 20s and then 30s, and at 0 autoplay is disabled with no delay.
      val remaining = daemon.retryStrategy.retriesRemaining
      if (remaining > 0)
        infoT(s"retries remaining ($remaining) sending notification")
          .flatMap(_ => sendT(false, "DaemonRunner", "Failed", Some(s"$id ($remaining) retries remaining. $ex")))
          .flatMap(_ => NotifyHelper.notify(Notifications.Warning, daemon, s"Failed retries remaining ($remaining)", Some(ex)))
          .flatMap(_ => updateRetries(id, remaining - 1))
          .flatMap(_ => run(DaemonRunner.Retry).map(_ => ()))
          .delayExecution(calcRetryDelay(remaining))
      else
        // With no retries left, autoplay is turned off so the daemon is not restarted
        // automatically.
        updateAutoplay(id, false)
          .flatMap(_ => infoT("retries 0 sending notification"))
          .flatMap(_ => sendT(false, "DaemonRunner", "Failed", Some(s"$id no retries remaining. $ex")))
          .flatMap(_ => NotifyHelper.notify(Notifications.Error, daemon, s"Failed no retries remaining", Some(ex)).map(_ => ()))
          .delayExecution(calcRetryDelay(remaining))
  }
  
  /**
   * A lower remaining count gives a longer wait. Counts above 3 and 0 get no delay.
   */
  def calcRetryDelay(retry: Int): FiniteDuration = FiniteDuration(retry match {
    case 1 => 30
    case 2 => 20
    case 3 => 10
    case _ => 0
  }, SECONDS)
  
  def buildInitJSON(): Json = {
    // Blank parameters become an empty object.
    val pms = if (daemon.job.parameters.trim.isEmpty) "{}" else daemon.job.parameters.trim
    val json = parse(pms) match {
      // Unparseable parameters are logged and replaced by an object holding only the daemon id.
      // Valid JSON that is not an object passes through mapObject unchanged.
      case Left(msg) => error(msg.getMessage); Json.obj("elx-daemonId" -> Json.fromString(id))
      case Right(json) => json.mapObject(_.add("elx-daemonId", Json.fromString(id)))
    }
    debug("initial json:" + json)
    json
  }

  /**
   * Task.now evaluates its argument when this method is called, so callers rely on >> or flatMap
   * to defer the call.
   */
  def removeCurrentDaemonT(): Task[Unit] = Task.now{removeCurrentDaemon(id)}
  def dropCurrentDaemonT(): Task[Unit] = dropCurrentDaemon(id)

  /**
   * Locked together with run, so a run starting concurrently either sees cancelled or has its
   * future cancelled here.
   */
  def cancel(): Unit = synchronized {
    cancelled = true
    cancelable.foreach(_.cancel())
  }
  def cancelT(): Task[Unit] = Task.now(cancel())

  /**
   * A missing autoplayOff field counts as false.
   */
  def isAutoplayOff(doc: Document): Boolean = doc.get[BsonBoolean]("autoplayOff").map(_.getValue).getOrElse(false)

  /**
   * Stops listening to bus events as well as cancelling the current run.
   */
  def destroy(): Unit = {
    watcher.cancel()
    cancel()
  }
}

object DaemonRunner {
  /**
   * Selects which completion event fires and whether retries are reset.
   */
  sealed trait RunMode; case object Autoplay extends RunMode; case object Start extends RunMode; case object Retry extends RunMode;case object Restart extends RunMode
}
