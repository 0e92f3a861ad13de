package ambience.etl.daemon

import scala.language.implicitConversions

import io.circe.Json

/** A daemon as stored in ETLDaemons: a chain run as the daemon user, on its preferred node or another. */
object Model {

  final case class DaemonId(value: String) extends AnyVal

  object DaemonId {
    def apply(daemon: Daemon): DaemonId = DaemonId(daemon._id)
    /** Ids go into logs, audit entries and init JSON as their plain value. */
    implicit def toValue(id: DaemonId): String = id.value
  }

  final case class Daemon(
    _id: String,
    description: String,
    actual: String,
    preferred: String,
    autoplay: Boolean,
    enabled: Boolean,
    status: String,
    job: Job,
    retryStrategy: RetryStrategy
  ) {
    def isStarting: Boolean   = status == DaemonSharedManager.Starting.getValue
    def isRunning: Boolean    = status == DaemonSharedManager.Running.getValue
    def isReclaiming: Boolean = status == DaemonSharedManager.Reclaiming.getValue
  }

  final case class Job(chainset: String = "", chain: String = "", parameters: String = "")

  /** Three retries by default, retriesRemaining starting equal to count. */
  final case class RetryStrategy(rtype: String = "basic", count: Int = 3, retriesRemaining: Int = 3, strategy: Json = Json.obj())
}

/** A chain set with the chains that carry the daemon signature step (the chains a daemon may run). */
final case class ChainSet(_id: String, name: String, chains: List[Chain])
final case class Chain(name: String, stepsIds: List[String])

/** The etl-daemon system settings: the user daemons run as, and the nodes (systemIds) that run daemons. */
final case class SystemSettingsInfo(daemonUserId: String = "", daemonRunners: List[String] = Nil)
