/*
 * Defines the stop action as a monitored daemon action supplying Stop and StopCompleted events for
 * the given daemon.
 */
package ambience.etl.daemon.action

import ambience.etl.daemon.DaemonEvent
import ambience.etl.daemon.DaemonEvent.{Stop, StopCompleted}
import ambience.etl.daemon.Model.DaemonId
import org.mongodb.scala.bson.BsonBoolean
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * Stop is the only action here with a non-empty document, holding autoplayOff as a BSON boolean.
 */
class StopAction(id: DaemonId, autoplayOff: Boolean) extends DaemonMonitorActionHandler(id, "Stop", Document().updated("autoplayOff", BsonBoolean(autoplayOff))) {

  override def actionEvent(id: DaemonId): DaemonEvent = Stop(id, uuid)

  override def actionCompletedEvent(id: DaemonId): DaemonEvent = StopCompleted(id, uuid)
}
