/*
 * Exceptions that each carry a DaemonId, with one case class per restart, stop or reclaim.
 */
package ambience.etl.daemon

import Model.DaemonId

/**
 * Each case class's constructor parameter implements id.
 */
abstract class DaemonException extends Exception { val id: DaemonId }

case class RestartException(id: DaemonId) extends DaemonException
case class StopException   (id: DaemonId) extends DaemonException
case class ReclaimException(id: DaemonId) extends DaemonException
