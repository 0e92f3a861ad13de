package ambience.etl.daemon.action

import ambience.arch.TELMU
import ambience.etl.daemon.{DaemonConfig, DaemonEvent}
import ambience.etl.daemon.DaemonEvent.{RunningDaemon, RunningDaemonConfirmed}
import ambience.etl.daemon.Model.DaemonId

/**
 * Asks the nodes whether the daemon runs on one of them (RunningDaemon); the node holding it confirms
 * (RunningDaemonConfirmed). No confirmation within daemon-running-timeout fails the action that asked.
 */
final case class MonitorRunningDaemonEvent(name: String, id: DaemonId) {
  def run(): TELMU =
    DaemonActionHandler.await(id, name, RunningDaemonConfirmed(id), DaemonConfig.daemonRunningTimeoutMs)(DaemonEvent.fireEvent(RunningDaemon(id)))
}
