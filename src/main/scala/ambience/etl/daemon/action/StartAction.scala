/*
 * Defines the start action, which marks the daemon as starting before firing its Start event.
 */
package ambience.etl.daemon.action

import ambience.etl.daemon.DaemonEvent.{Start, StartCompleted}
import ambience.etl.daemon.Model.DaemonId
import ambience.etl.daemon.{DaemonConfig, DaemonEvent, DaemonManager}
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * Extends DaemonActionHandler directly, so unlike kill, restart and stop it runs no monitor check
 * first.
 */
class StartAction(id: DaemonId) extends DaemonActionHandler(id, "Start", Document()) with DaemonLogger {
  /**
   * Only the start event also carries DaemonConfig.systemId.
   */
  override def actionEvent(id: DaemonId): DaemonEvent = Start(id, uuid, DaemonConfig.systemId)

  override def actionCompletedEvent(id: DaemonId): DaemonEvent = StartCompleted(id, uuid)

  // Marks the daemon as starting first; the start event is only fired once that succeeds.
  override def fireActionEvent(): Task[Unit] =
    DaemonManager.updateStatusStarting(id) flatMap:
      // A Left from the status update ends in errorT with its message, and no event is fired.
      case Left(lm) => errorT(lm.msg)
      case Right(_) => DaemonEvent.fireEvent(actionEvent(id))
}
