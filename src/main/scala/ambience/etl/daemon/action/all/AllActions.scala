/*
 * Runs one daemon action for each id in parallel and folds the results: success when every action
 * succeeds, else one LogMessageList holding each failure. The subclasses only choose which action
 * is built for each id.
 */
package ambience.etl.daemon.action.all

import ambience.arch.{RUnit, TELMU}
import ambience.etl.daemon.Model.DaemonId
import ambience.etl.daemon.action.{DaemonActionHandler, KillAction, RestartAction, StartAction, StopAction}
import com.alvator.arch.LogMessage.LogMessageList
import monix.eval.Task

/** One action run on each daemon, side by side; the failures are gathered into one LogMessageList. */
abstract class AllAction(ids: Set[DaemonId], action: DaemonId => DaemonActionHandler) {
  def run(): TELMU =
    Task.parSequenceUnordered(ids.toList.map(id => action(id).run())).map { results =>
      // Results arrive unordered, so the failures follow completion order, not the order of the
      // ids; an empty id set gives RUnit.
      results.collect { case Left(lm) => lm } match {
        case Nil => RUnit
        case lms => Left(LogMessageList(lms))
      }
    }
}

class StartAllAction(ids: Set[DaemonId]) extends AllAction(ids, new StartAction(_))
class StopAllAction(ids: Set[DaemonId], autoplayOff: Boolean) extends AllAction(ids, new StopAction(_, autoplayOff))
class RestartAllAction(ids: Set[DaemonId]) extends AllAction(ids, new RestartAction(_))
class KillAllAction(ids: Set[DaemonId]) extends AllAction(ids, new KillAction(_))
