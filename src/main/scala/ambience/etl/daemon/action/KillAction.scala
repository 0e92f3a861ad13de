/*
 * Defines the kill action as a monitored daemon action supplying Kill and KillCompleted events for
 * the given daemon.
 */
package ambience.etl.daemon.action
import ambience.etl.daemon.DaemonEvent
import ambience.etl.daemon.DaemonEvent.{Kill, KillCompleted}
import ambience.etl.daemon.Model.DaemonId
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * An empty Document is passed, so kill sends no extra parameters.
 */
class KillAction(id: DaemonId) extends DaemonMonitorActionHandler(id, "Kill", Document()) with LoggingHelper2 {
  override def actionEvent(id: DaemonId): DaemonEvent = Kill(id, uuid)

  override def actionCompletedEvent(id: DaemonId): DaemonEvent = KillCompleted(id, uuid)
}
