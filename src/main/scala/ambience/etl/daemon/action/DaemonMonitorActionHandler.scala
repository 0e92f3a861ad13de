/*
 * Runs MonitorRunningDaemonEvent for this daemon before the inherited action, and proceeds only
 * when that check succeeds.
 */
package ambience.etl.daemon.action

import ambience.arch.TELMU
import ambience.etl.daemon.Model.DaemonId
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

abstract class DaemonMonitorActionHandler(id: DaemonId, name: String, actionEventDocument: Document) extends DaemonActionHandler(id, name, actionEventDocument) with DaemonLogger {

  override def run(): TELMU = {
    MonitorRunningDaemonEvent(name, id).run() flatMap:
      // A Left from the monitor check is returned as is, so super.run() is skipped.
      case Left(lm) => Task(Left(lm))
      case Right(_) => super.run()
  }
}
