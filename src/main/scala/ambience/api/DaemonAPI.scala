/*
 * Declares per-user daemon operations (lookup, status-filtered listing, add, delete, and single or
 * batched lifecycle commands), and the companion defines the data they exchange. Each call names
 * the acting User first, and batch commands take a Set, so duplicate ids collapse.
 */
package ambience.api

import ambience.arch.*
import ambience.module.UserDB.User
import ambience.api.DaemonAPI.*
import io.circe.*

trait DaemonAPI:

  def get(user: User, id: DaemonId): TELM[Daemon]
  def getAll(user: User, statuses: Set[Status]): TELM[List[Daemon]]

  def add(user: User, daemon: Daemon)    : TELM[Unit]
  def delete(user: User, id: DaemonId)   : TELM[Unit]

  def start(user: User, id: DaemonId)    : TELMU
  def stop(user: User, id: DaemonId)     : TELMU
  def restart(user: User, id: DaemonId)  : TELMU
  def kill(user: User, id: DaemonId)     : TELMU

  def startAll(user: User, ids: Set[DaemonId])    : TELMU
  def stopAll(user: User, ids: Set[DaemonId])     : TELMU
  def restartAll(user: User, ids: Set[DaemonId])  : TELMU
  def killAll(user: User, ids: Set[DaemonId])     : TELMU

object DaemonAPI:
  /**
   * Value-class wrapper keeps daemon ids distinct from other strings in signatures.
   */
  final case class DaemonId(value: String) extends AnyVal

  /**
   * Each case carries its own name as value, e.g. Running.value is "Running".
   */
  enum Status(val value: String):
    case Idle       extends Status("Idle")
    case Running    extends Status("Running")
    case Stopping   extends Status("Stopping")
    case Starting   extends Status("Starting")
    case Restarting extends Status("Restarting")
    case Reclaiming extends Status("Reclaiming")
    case Failed     extends Status("Failed")

  /**
   * status is a plain String rather than Status; Status.value gives the matching text.
   */
  final case class Daemon(
    _id: DaemonId,
    description: String,
    actual: String,
    preferred: String,
    autoplay: Boolean,
    enabled: Boolean,
    status: String,
    job: Job,
    retryStrategy: RetryStrategy,
  )

  final case class Job(
    chainset: String = "",
    chain: String = "",
    parameters: String = "",
  )

  /**
   * By default retriesRemaining equals count, both 3, and strategy is an empty JSON object.
   */
  final case class RetryStrategy(
    rtype: String = "basic",
    count: Int = 3,
    retriesRemaining: Int = 3,
    strategy: Json = Json.obj(),
  )
