/*
 * Reads the etl-daemon settings from the application config, fetched through Elixir, on first
 * access to each field. It turns every timing value into a FiniteDuration clamped to a floor: one
 * minute for timeouts and loop intervals, one second for short delays. Each lazy val is parsed
 * once; a missing key throws only when that field is first read.
 */
package ambience.etl.daemon

import com.alvator.arch.Elixir
import com.alvator.arch.LoggingHelper2
import com.typesafe.config.Config
import scala.concurrent.duration.FiniteDuration
import scala.concurrent.duration.MILLISECONDS
import scala.math.max

object DaemonConfig extends LoggingHelper2 {
	
	val MinDurationMs = 60 * 1000L
	val MinShortDurationMs = 1000L
	
	def getDuration (millis: Long) =
		// Raises small values to the one-minute floor: 30000 gives 60000 ms, while 90000 stays
		// 90000.
		FiniteDuration (max (MinDurationMs, millis), MILLISECONDS)
		
	def getShortDuration (millis: Long) =
		// With a one-second floor, 250 gives 1000 ms and 0 also gives 1000 ms.
		FiniteDuration (max (MinShortDurationMs, millis), MILLISECONDS)
		
	private lazy val config = Elixir.get[Config]
	lazy val systemId = config.getString ("ambience.systemId")
	private lazy val daemonConfig = config.getConfig ("ambience.modules.etl-daemon")
	
	lazy val isDebug = daemonConfig.getBoolean ("debug")

	/**
	 * Despite the Ms suffix, these fields hold FiniteDuration values, not Long millisecond counts.
	 */
	lazy val daemonRunningTimeoutMs =
		getDuration (daemonConfig.getDuration	("daemon-running-timeout", MILLISECONDS))

	lazy val actionTimeoutMs =
		getDuration (daemonConfig.getDuration ("action-timeout", MILLISECONDS))

	lazy val startDelayMs =
		getShortDuration (daemonConfig.getDuration ("loop-start-delay", MILLISECONDS))

	lazy val loopIntervalMs =
		getDuration (daemonConfig.getDuration ("loop-interval", MILLISECONDS))

	lazy val deadAfterIntervalMs =
		getDuration (daemonConfig.getDuration ("dead-after-interval", MILLISECONDS))
	
	lazy val nonPreferredDaemonDelayMs =
		getShortDuration (daemonConfig.getDuration ("non-preferred-delay", MILLISECONDS))

	lazy val nonPreferredDaemonTakeIntervalMs =
		getShortDuration (daemonConfig.getDuration ("non-preferred-take-interval", MILLISECONDS))

	/**
	 * Hard-coded rather than read from config, and equal to the short floor.
	 */
	lazy val loopRestartDelayMs = getShortDuration (1000L)

	lazy val daemonSignatureIntervalMs =
		getShortDuration (daemonConfig.getDuration ("daemon-signature-interval", MILLISECONDS))
	
	lazy val resetRetryIntervalMs =
		getShortDuration (daemonConfig.getDuration ("reset-retry-interval", MILLISECONDS))
}
