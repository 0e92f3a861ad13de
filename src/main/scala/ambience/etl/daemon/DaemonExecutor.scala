/*
 * Listens to the event bus and, only on a node whose settings mark it as daemon runner, turns
 * running-daemon queries, start actions and reclaims into tasks that launch DaemonRunner
 * instances. A concurrent map holds the runners started on this node, and its key set is passed as
 * the current-id snapshot to the take and stop helpers. A shared atomic flag records a lifecycle
 * restart. Once it is set, event dispatch and both preferred and non-preferred startup are
 * skipped. Both event subscriptions and the restart callback are wired when the object is first
 * initialised.
 */
package ambience.etl.daemon

import scala.collection.concurrent.Map as TrieMap
import scala.jdk.CollectionConverters.*

import DaemonEvent.extractEvent
import DaemonEvent.fireRunningDaemonConfirmedEvent
import DaemonManager.*
import Model.{Daemon as DaemonModel, DaemonId}
import com.alvator.arch.Elixir
import monix.eval.Task
import monix.execution.atomic.AtomicBoolean
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

import ambience.SystemScheduler
import ambience.api.Lifecycle
import ambience.etl.daemon.action.all.StopAllAction
import ambience.etl.daemon.sys.settings.SystemSettings
import ambience.framework.EventBus

object DaemonExecutor extends DaemonLogger:

  // Daemon eventsTask ============================================================

  private val lifecycleRestartRequested = AtomicBoolean(false)

  Elixir.get[Lifecycle].onRestartRequest(lifecycleRestartRequest())

  /**
   * Keys are the ids of runners held by this node; the ConcurrentHashMap backing lets event
   * handlers and runners mutate it concurrently.
   */
  private val currentDaemons: TrieMap[DaemonId, DaemonRunner] = new java.util.concurrent.ConcurrentHashMap[DaemonId, DaemonRunner]().asScala

  /**
   * Each message first passes an effectful isDaemonRunner check, so nodes that are not daemon
   * runners drop every event.
   */
  val eventsTask = EventBus
    .events(msg => DaemonLoop.filterNow(msg), 100)
    .filterEval(_ => isDaemonRunner())

  // canRunDaemons is checked per message, so ordinary daemon events are ignored once a restart is
  // flagged; an error is only logged and ends this subscription.
  eventsTask
    .filter(_ => canRunDaemons())
    .mapEval(msg => eventBusUpdate(extractEvent(msg.eventType), msg.doc))
    .completedL
    .onErrorHandle(ex => error(s"DaemonExecutor event bus failed ${ex.getMessage}"))
    .runAsyncAndForget(using SystemScheduler.global)

  // Unlike the first subscription, this one has no canRunDaemons filter, so restart events are
  // still handled after the flag is set.
  eventsTask
    .filter(msg => DaemonEvent.isLifecycleRestartEvent(msg.eventType))
    .mapEval(_ => eventLifecycleRestartUpdate())
    .completedL
    .onErrorHandle(ex => error(s"LifecycleRestart event bus failed ${ex.getMessage}"))
    .runAsyncAndForget(using SystemScheduler.global)

  def eventBusUpdate(
      eventType: DaemonEvent,
      doc:       Document
  ): Task[Unit] =
    // Any event kind not matched here completes as a no-op.
    eventType match
      case DaemonEvent.RunningDaemon(id) => handleRunningDaemonEvent(id)
      case evt: DaemonEvent.Start        => startDaemonByAction(evt)
      case DaemonEvent.Reclaim(id)       => startReclaimedDaemon(id)
      case _                             => Task.unit

  /**
   * Only sets the flag; stopping and re-firing are left to the node that received the restart
   * request.
   */
  def eventLifecycleRestartUpdate(): Task[Unit] =
    // only the Daemon Runner receives this
    infoT(s"Lifecycle Restart Event received").map(_ => lifecycleRestartRequested.set(true))

  def isDaemonRunner(): Task[Boolean] = SystemSettings.isDaemonRunner()

  // Daemon Methods ====================================================

  private def lifecycleRestartRequest(): Task[Unit] =
    for
      _         <- infoT(s"Lifecycle Restart Request received")
      // getAndSet returns the previous value: false means this is the first notice on this node,
      // so the event is fired to others; true means it was already flagged, so no re-fire.
      // Stopping runs in both cases.
      isRestart <- Task(lifecycleRestartRequested.getAndSet(true))
      _         <- fireLifecycleRestartEvent(isRestart)
      _         <- lifecycleRestartStopAll()
      _         <- infoT(s"Lifecycle Restart completed")
    yield ()

  def fireLifecycleRestartEvent(isRestart: Boolean): Task[Unit] =
    if !isRestart then DaemonEvent.fireLifecycleRestartEvent()
    else Task.unit

  /**
   * A Left result is only logged; unlike stopAllDaemons, this method does not itself remove
   * entries from the local map.
   */
  def lifecycleRestartStopAll(): Task[Unit] =
    // only the Daemon Runner receives this
    debugT("lifecycleRestartStopAll") >>
      StopAllAction(getCurrentDaemonsIds, false).run().map {
        case Left(lm) => error(lm.msg)
        case _        => ()
      }

  /** Take and start all the Preferred Daemons [[DaemonModel.preferred]] [[DaemonModel.autoplay]] = true
    */
  def startPreferredDaemons(isStartup: Boolean): Task[Unit] =
    // The flag is read when the method is called, not when the returned task runs.
    if canRunDaemons()
    then
      debugT("Starting Preferred Daemons") >>
        takePreferredDaemons(getCurrentDaemonsIds, isStartup).flatMap { hasToRun =>
          debug(s"Runnable Daemons found:$hasToRun")
          if hasToRun
          then
            getPreferredAutoplayDaemons(getCurrentDaemonsIds).flatMap { list =>
              // For ids a and b this gives "[a,b]"; an empty list gives "" and the count 0.
              val idsStr = if list.isEmpty then "" else list.map(_._id).mkString("[", ",", "]")
              info(s"(${list.size}) Preferred Daemons Started. $idsStr")
              val tasks: List[Task[Unit]] = list.map(startAutoplayDaemon)
              AuditHelper.send(true, "DaemonExecutor", s"Started (${list.size}) Preferred Daemons", Some(idsStr))
              // All autoplay runners start concurrently, and a failure in one fails the combined
              // task.
              Task.parSequence(tasks).void
            }
          else Task.unit
        }
    else Task.unit

  /** Take and start one Non-preferred Daemon
    */
  def startNonPreferredDaemon(): Task[Option[DaemonId]] =
    if !lifecycleRestartRequested.get()
    then
      takeOneNonPreferredDaemon(getCurrentDaemonsIds).flatMap {
        case Some(id) =>
          // Some(id) is returned only after the start task has completed.
          startNonPreferredDaemon(id).map { _ =>
            info(s"Started Non Preferred Daemon ${id.value}")
            AuditHelper.send(true, "DaemonExecutor", s"Started Non Preferred Daemon", Some(id.value))
            Some(id)
          }
        case _ => Task.none
      }
    else Task.none

  /** Start the Daemon identified in the Event.
    */
  private def startDaemonByAction(evt: DaemonEvent.Start): Task[Unit] =
    debugT(s"startDaemonByAction ${evt.id}") >>
      getDaemon(evt.id).flatMap {
        case Left(lm)  => errorT(lm.msg)
        case Right(daemon) =>
          info(s"daemon: $daemon ${getCurrentDaemonsIds}")
          // Only starting daemons proceed. Autoplay ones are claimed through takePreferredDaemon.
          // Others start only when the event's systemId matches this node and takeStartedDaemon
          // claims them.
          if daemon.isStarting then
            if daemon.autoplay then
              takePreferredDaemon(evt.id, false, getCurrentDaemonsIds).flatMap {
                case Some(_) =>
                  info(s"Started Preferred Daemon ${evt.id.value} by Start Action")
                  AuditHelper.send(true, "DaemonExecutor", s"Started Preferred Daemon from Start Action", Some(evt.id.value))
                  startDaemon(daemon, evt.uuid)
                case _        => Task.unit
              }
            else
              if evt.systemId == DaemonConfig.systemId
              then
                takeStartedDaemon(evt.id, getCurrentDaemonsIds).flatMap {
                  case Some(_) =>
                    info(s"Started Idle Daemon ${evt.id.value} by Start Action")
                    AuditHelper.send(true, "DaemonExecutor", s"Started Idle Daemon from Start Action", Some(evt.id.value))
                    startDaemon(daemon, evt.uuid)
                  case _        =>
                    warn(s"No Daemon found for Start Action")
                    Task.unit
                }
              else Task.unit
          else Task.unit
      }

  private def startReclaimedDaemon(id: DaemonId): Task[Unit] =
    debugT(s"startReclaimedDaemon $id") >>
      getDaemon(id).flatMap {
        case Left(lm)  => errorT(lm.msg)
        case Right(daemon) =>
          debugT(s"startReclaimedDaemon $daemon") >> {
            // Reclaims only when this node is the daemon's preferred system and the daemon is
            // reclaiming; its status is set idle before the runner starts.
            if daemon.preferred == DaemonConfig.systemId && daemon.isReclaiming
            then
              updateStatusIdleForReclaim(id).flatMap {
                case Left(lm)  => errorT(lm.msg)
                case Right(_) =>
                  info(s"Started Reclaimed Daemon ${id.value}")
                  AuditHelper.send(true, "DaemonExecutor", s"Started Reclaimed Daemon", Some(id.value))
                  startDaemon(daemon)
              }
            else Task.unit
          }
      }

  private def startNonPreferredDaemon(id: DaemonId): Task[Unit] =
    getDaemon(id).flatMap {
      case Left(lm)  => errorT(lm.msg)
      case Right(daemon) =>
        // Skipped when this node is the preferred owner or the daemon is already running.
        if daemon.preferred != DaemonConfig.systemId && !daemon.isRunning
        then startDaemon(daemon)
        else Task.unit
    }

  private def startAutoplayDaemon(daemon: DaemonModel): Task[Unit] =
    DaemonRunner(daemon).run(DaemonRunner.Autoplay)

  private def startDaemon(daemon: DaemonModel, uuid: String = ""): Task[Unit] =
    DaemonRunner(daemon, uuid).run(DaemonRunner.Start)

  def stopAllDaemons(): Task[Unit] =
    DaemonUtil
      .stopAllDaemons(getCurrentDaemonsIds)
      .map {
        case Left(lm) => error(lm.msg)
        case _        => ()
      }
      .map { _ =>
        // Entries are removed even when the stop returned Left. The ids are re-read here, so
        // daemons added meanwhile are removed too. Plain remove is used, so runners are not
        // destroyed.
        getCurrentDaemonsIds.foreach(currentDaemons.remove)
      }

  def canRunDaemons(): Boolean = !lifecycleRestartRequested.get()

  /**
   * Returns an immutable copy, so later map changes do not affect a caller's set.
   */
  def getCurrentDaemonsIds: Set[DaemonId] = currentDaemons.keySet.toSet

  /**
   * put replaces any runner already stored under the same id without destroying it.
   */
  def addCurrentDaemon(
      id:     DaemonId,
      runner: DaemonRunner
  ): Unit = currentDaemons.put(id, runner)

  /**
   * Only the node holding the runner in its map confirms, so at most that node answers for a given
   * id.
   */
  def handleRunningDaemonEvent(id: DaemonId): Task[Unit] =
    if currentDaemons.keySet.contains(id)
    then fireRunningDaemonConfirmedEvent(id)
    else Task.unit

  /**
   * Also destroys the removed runner; dropCurrentDaemon only drops it from the map.
   */
  def removeCurrentDaemon(id: DaemonId): Unit = currentDaemons.remove(id).foreach(_.destroy())

  /**
   * The removal is deferred until the task runs, and the runner is not destroyed.
   */
  def dropCurrentDaemon(id: DaemonId): Task[Unit] =
    Task(currentDaemons.remove(id))
