package ambience.etl.daemon

/** The loggers the actions mix in, under the names they use. */
package object action {
  type DaemonLogger   = ambience.etl.daemon.DaemonLogger
  type LoggingHelper2 = com.alvator.arch.LoggingHelper2
}
