/*
 * Defines the restart action as a monitored daemon action supplying Restart and RestartCompleted
 * events for the given daemon.
 */
package ambience.etl.daemon.action

import ambience.etl.daemon.DaemonEvent
import ambience.etl.daemon.DaemonEvent.{Restart, RestartCompleted}
import ambience.etl.daemon.Model.DaemonId
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * An empty Document is passed, so restart sends no extra parameters.
 */
class RestartAction(id: DaemonId) extends DaemonMonitorActionHandler(id, "Restart", Document()) {
  override def actionEvent(id: DaemonId): DaemonEvent = Restart(id, uuid)

  override def actionCompletedEvent(id: DaemonId): DaemonEvent = RestartCompleted(id, uuid)
}
