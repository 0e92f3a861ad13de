package ambience.etl.daemon.action

import scala.concurrent.duration.FiniteDuration

import ambience.arch.TELMU
import ambience.etl.daemon.{DaemonConfig, DaemonEvent, DaemonManager, DaemonUtil}
import ambience.etl.daemon.Model.DaemonId
import ambience.framework.EventBus
import com.alvator.arch.LogMessage
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * An action on a daemon carried over the event bus: the action event (with its document) is fired under a fresh
 * uuid, and the action succeeds when the node running the daemon answers with the completed event of that uuid.
 * An error event for the daemon, or no answer within action-timeout, fails it; the failure message is a JSON
 * object {id, action, error}, as the routes hand it on.
 */
abstract class DaemonActionHandler(id: DaemonId, name: String, actionEventDocument: Document) extends DaemonLogger {
  val uuid: String = DaemonUtil.uuid

  def actionEvent(id: DaemonId): DaemonEvent
  def actionCompletedEvent(id: DaemonId): DaemonEvent

  def fireActionEvent(): Task[Unit] = DaemonEvent.fireEvent(actionEvent(id), actionEventDocument)

  /** A completed stop leaves the daemon Idle (its runner has let it go). */
  def run(): TELMU = DaemonActionHandler.await(id, name, actionCompletedEvent(id), DaemonConfig.actionTimeoutMs)(fireActionEvent()).flatMap {
    case Right(_) if actionCompletedEvent(id).isInstanceOf[DaemonEvent.StopCompleted] => DaemonManager.updateStatusIdle(id)
    case result => Task.now(result)
  }
}

object DaemonActionHandler {
  def failure(id: DaemonId, name: String, error: String): LogMessage =
    LogMessage.Error(Json.obj("id" -> Json.fromString(id.value), "action" -> Json.fromString(name), "error" -> Json.fromString(error)).noSpaces)

  /** Subscribes first, then fires; the answer is the first completed or error event of the daemon. */
  def await(id: DaemonId, name: String, completed: DaemonEvent, timeout: FiniteDuration)(fire: => Task[Unit]): TELMU = {
    val answers = EventBus.events(msg => DaemonEvent.extractEvent(msg.eventType) match {
      case e if e == completed    => true
      case DaemonEvent.Error(eid) => eid == id
      case _                      => false
    }, 100)
    answers.doAfterSubscribe(Task.defer(fire)).firstOptionL.timeoutTo(timeout, Task.now(None)).map {
      case Some(msg) if DaemonEvent.extractEvent(msg.eventType) == completed => Right(())
      case Some(msg) => Left(failure(id, name, msg.doc.get[BsonString]("error").map(_.getValue).getOrElse("Error")))
      case None      => Left(failure(id, name, s"No answer within $timeout"))
    }
  }
}
