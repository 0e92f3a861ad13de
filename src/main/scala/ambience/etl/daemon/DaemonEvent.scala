/*
 * Defines the daemon event types and converts them to and from slash-separated event-bus keys
 * prefixed with "ETL-Daemon". fireEvent turns each case into a name segment followed by the id
 * and, where present, the uuid and systemId, then publishes that key with a BSON document through
 * a lazily resolved EventBus. extractEvent splits such a key back into segments, and apply maps
 * the name segment to a case class. Names that match nothing, and keys with the wrong prefix or
 * segment count, become Unknown.
 */
package ambience.etl.daemon

import monix.eval.Task
import com.alvator.arch.Elixir
import org.mongodb.scala.bson.BsonString
import ambience.framework.EventBus
import org.mongodb.scala.bson.collection.immutable.Document
import ambience.etl.daemon.Model.DaemonId

sealed trait DaemonEvent {
  def id: DaemonId
}
object DaemonEvent extends DaemonLogger {
  /**
   * Being lazy, the EventBus lookup waits until the first event is published rather than running
   * when the object is loaded.
   */
  private lazy val evtBus = Elixir.get[EventBus]

  final case class RunningDaemon(id: DaemonId)          extends DaemonEvent
  final case class RunningDaemonConfirmed(id: DaemonId) extends DaemonEvent
  final case class Failed(id: DaemonId)                 extends DaemonEvent
  final case class Error(id: DaemonId)                  extends DaemonEvent

  final case class Kill(id: DaemonId, uuid: String) extends DaemonActionEvent

  final case class Start(id: DaemonId, uuid: String, systemId: String) extends DaemonActionEvent
  final case class Stop(id: DaemonId, uuid: String)                    extends DaemonActionEvent
  final case class Stopping(id: DaemonId)                              extends DaemonEvent
  final case class Restart(id: DaemonId, uuid: String)                 extends DaemonActionEvent
  final case class Reclaim(id: DaemonId)                               extends DaemonEvent
  final case class KillCompleted(id: DaemonId, uuid: String)           extends DaemonActionEvent

  final case class StartCompleted(id:   DaemonId, uuid: String) extends DaemonActionEvent
  final case class StopCompleted(id:    DaemonId, uuid: String) extends DaemonActionEvent
  final case class RestartCompleted(id: DaemonId, uuid: String) extends DaemonActionEvent

  final case class Unknown(id: DaemonId) extends DaemonEvent

  /**
   * The event is published as soon as this method is called, not when the returned Task runs.
   */
  def fireErrorEventT(id: DaemonId, msg: String): Task[Unit] = {
    fireErrorEvent(id, msg)
    Task.now(())
  }

  /**
   * The message goes into the payload under the key "error". The Task from fireEvent is dropped,
   * but the event has already been published by then.
   */
  def fireErrorEvent(id: DaemonId, msg: String): Unit = {
    val e   = Error(id)
    val doc = Document("error" -> BsonString(msg))
    fireEvent(e, doc)
  }

  /**
   * Example: Start(DaemonId("d1"), "u1", "s1") publishes under "ETL-Daemon/start/d1/u1/s1", and
   * RunningDaemon(DaemonId("d1")) under "ETL-Daemon/runningDaemon/d1".
   */
  def fireEvent(evt: DaemonEvent, doc: Document = Document()): Task[Unit] = {
    val path = evt match {
      case RunningDaemon(id)          => s"runningDaemon/${id.value}"
      case RunningDaemonConfirmed(id) => s"runningDaemonConfirmed/${id.value}"
      case Error(id)                  => s"error/${id.value}"
      case Failed(id)                 => s"failed/${id.value}"

      case Kill(id, uuid)            => s"kill/${id.value}/$uuid"
      case Restart(id, uuid)         => s"restart/${id.value}/$uuid"
      case Start(id, uuid, systemId) => s"start/${id.value}/$uuid/$systemId"
      case Stop(id, uuid)            => s"stop/${id.value}/$uuid"
      case Stopping(id)              => s"stopping/${id.value}"

      case KillCompleted(id, uuid)    => s"killCompleted/${id.value}/$uuid"
      case RestartCompleted(id, uuid) => s"restartCompleted/${id.value}/$uuid"
      // Reclaim is published as "reclaimCompleted", and apply maps that name back to Reclaim, so
      // the round trip holds.
      case Reclaim(id)                => s"reclaimCompleted/${id.value}"
      case StartCompleted(id, uuid)   => s"startCompleted/${id.value}/$uuid"
      case StopCompleted(id, uuid)    => s"stopCompleted/${id.value}/$uuid"

      case Unknown(id) => s"unknown/${id.value}"

    }

    // addEvent runs eagerly here, and Task.now only wraps a result that has already been computed.
    evtBus.addEvent(s"ETL-Daemon/$path", doc)
    Task.now(())
  }

  /**
   * Unlike fireEvent, addEvent sits inside the yield, so nothing is published until the Task runs,
   * and then only after the log step.
   */
  def fireLifecycleRestartEvent(): Task[Unit] =
    for {
      _ <- logInfoT("Firing Lifecycle Restart Event")
    } yield evtBus.addEvent("ETL-Daemon/LifecycleRestart", Document())

  def fireRunningDaemonConfirmedEvent(id: DaemonId): Task[Unit] =
    debugT("Firing Running Daemon Confirmed Event").flatMap(_ => fireEvent(RunningDaemonConfirmed(id)))

  /**
   * The lifecycle key has just two segments, so extractEvent would turn it into Unknown. Callers
   * must test with this method first.
   */
  def isLifecycleRestartEvent(eventType: String): Boolean = eventType == "ETL-Daemon/LifecycleRestart"

  /**
   * A missing uuid or systemId becomes an empty string. An unrecognised name still keeps the given
   * id inside Unknown.
   */
  def apply(id: DaemonId, evt: String, uuid: Option[String], systemId: Option[String] = None): DaemonEvent =
    evt match {
      case "startCompleted"         => StartCompleted(id, uuid.getOrElse(""))
      case "failed"                 => Failed(id)
      case "killCompleted"          => KillCompleted(id, uuid.getOrElse(""))
      case "runningDaemon"          => RunningDaemon(id)
      case "kill"                   => Kill(id, uuid.getOrElse(""))
      case "stop"                   => Stop(id, uuid.getOrElse(""))
      case "reclaimCompleted"       => Reclaim(id)
      case "error"                  => Error(id)
      case "start"                  => Start(id, uuid.getOrElse(""), systemId.getOrElse(""))
      case "stopCompleted"          => StopCompleted(id, uuid.getOrElse(""))
      case "runningDaemonConfirmed" => RunningDaemonConfirmed(id)
      case "restart"                => Restart(id, uuid.getOrElse(""))
      case "stopping"               => Stopping(id)
      case "restartCompleted"       => RestartCompleted(id, uuid.getOrElse(""))
      case _                        => Unknown(id)

    }

  /**
   * Example: "ETL-Daemon/kill/d1/u1" becomes Kill(DaemonId("d1"), "u1"). Extra segments are passed
   * along but ignored by names that do not use them, so "ETL-Daemon/failed/d1/x" still gives
   * Failed.
   */
  def extractEvent(eventType: String): DaemonEvent =
    eventType.split("/").toList match {
      case ("ETL-Daemon" :: evt :: id :: Nil) => apply(DaemonId(id), evt, None, None)
      case ("ETL-Daemon" :: evt :: id :: uuid :: Nil) =>
        apply(DaemonId(id), evt, Some(uuid), None)
      case ("ETL-Daemon" :: evt :: id :: uuid :: systemId :: Nil) =>
        apply(DaemonId(id), evt, Some(uuid), Some(systemId))
      case _ => Unknown(DaemonId(""))

    }

}
/**
 * Action events also carry a uuid, which fireEvent appends after the id in the key.
 */
sealed trait DaemonActionEvent extends DaemonEvent {
  def uuid: String
}
