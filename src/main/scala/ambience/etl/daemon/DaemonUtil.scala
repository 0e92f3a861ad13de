/*
 * Helpers that stop, start or restart a set of daemons through DaemonManager and DaemonEvent, plus
 * small BSON and id helpers.
 */
package ambience.etl.daemon

import ambience.arch.{RUnit, TELM}
import com.alvator.arch.LogMessage.LogMessageList
import monix.eval.Task
import org.mongodb.scala.bson.{BsonArray, BsonValue}

object DaemonUtil {

  def stopAllDaemons(ids: Set[Model.DaemonId]): TELM[Unit] =
    for {
      reply <- Task.sequence {
        ids map (id => DaemonManager.updateStatusStopping(id, autoplayOff = true))
      }
    } yield {
      // Any per-daemon failures are merged into one LogMessageList; if none failed, including an
      // empty id set, the result is RUnit.
      reply.collect {case Left (l) => l} .toList match {
        case Nil => RUnit
        case lst => Left(LogMessageList(lst))
      }
    }

  def startAllDaemons(ids: Set[Model.DaemonId]): TELM[Unit] =
    DaemonManager.updateAutoplayAll(ids, yesNo = true)

  /**
   * Each daemon gets a Restart event with an empty string, and the event results are discarded.
   */
  def restartAllDaemons(ids: Set[Model.DaemonId]): TELM[Unit] =
    Task.sequence {
      ids map (id => DaemonEvent.fireEvent(DaemonEvent.Restart(id, "")))
    }.as(RUnit)

  import scala.jdk.CollectionConverters._
  // Keeps only the string elements of the array, dropping all others.
  def toStringList(arr: Option[BsonArray]): Option[List[String]] =
    arr map (
      _
        .listIterator()
        .asScala
        .toList
        .flatMap ((v: BsonValue) => if (v.isString) Some(v.asString.getValue) else None)
    )

  /**
   * A new random UUID string on every call.
   */
  def uuid: String = java.util.UUID.randomUUID.toString
}
