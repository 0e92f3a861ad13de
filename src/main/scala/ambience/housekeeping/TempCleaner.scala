package ambience.housekeeping

import java.io.File
import java.util.concurrent.TimeUnit.MILLISECONDS

import com.alvator.arch.{Elixir, Glob, GlobMatcher, LoggingHelper2}
import com.typesafe.config.Config
import monix.execution.{Cancelable, Scheduler}

import scala.concurrent.duration._
import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * Removes the temporary files that the server leaves behind (the data-source engine's overflow files when a
 * generation fails or the server stops mid-way): every file of `directory` that matches one of `patterns` and was
 * last modified more than `max-age` ago. It runs a minute after start, then every `interval`, on monix's global
 * scheduler. Settings under `ambience.temp-cleaner`: enabled (true), directory (java.io.tmpdir),
 * patterns (["overflow-*.bin"]), max-age (1d), interval (1h).
 */
class TempCleaner(config: Config) extends Elixir.OnShutdown with LoggingHelper2 {
  import TempCleaner._

  val settings: Settings = Settings(config)

  private val schedule: Cancelable =
    if (!settings.enabled) Cancelable.empty
    else Scheduler.global.scheduleAtFixedRate(StartDelay, settings.interval) {
      Try(clean(System.currentTimeMillis)).recover { case ex => log.error(s"Temp cleaning failed: $ex", ex) }
    }

  /** Removes the matching files older than max-age at `now`; gives the files removed. */
  def clean(now: Long): List[File] = {
    val files = Option(settings.directory.listFiles()).map(_.toList).getOrElse(Nil)
    var bytes = 0L
    val removed = files.filter { f =>
      val size = f.length
      f.isFile && settings.patterns.exists(g => GlobMatcher.matches(f.getName, g)) &&
        now - f.lastModified > settings.maxAge.toMillis && f.delete() && { bytes += size; true }
    }
    if (removed.nonEmpty)
      log.info(s"Removed ${removed.size} temporary files ($bytes bytes) from ${settings.directory}")
    removed
  }

  def onShutdown(): Unit = schedule.cancel()
}

object TempCleaner {
  val ConfigPath = "ambience.temp-cleaner"
  val StartDelay: FiniteDuration = 1.minute

  final case class Settings(enabled: Boolean, directory: File, patterns: List[Glob], maxAge: FiniteDuration,
                            interval: FiniteDuration)

  object Settings {
    def apply(config: Config): Settings = {
      val c = if (config.hasPath(ConfigPath)) config.getConfig(ConfigPath) else com.typesafe.config.ConfigFactory.empty
      def duration(key: String, default: FiniteDuration) =
        if (c.hasPath(key)) c.getDuration(key, MILLISECONDS).millis else default
      Settings(
        enabled   = !c.hasPath("enabled") || c.getBoolean("enabled"),
        directory = new File(if (c.hasPath("directory")) c.getString("directory") else System.getProperty("java.io.tmpdir")),
        patterns  = (if (c.hasPath("patterns")) c.getStringList("patterns").asScala.toList else List("overflow-*.bin")).map(Glob(_)),
        maxAge    = duration("max-age", 1.day),
        interval  = duration("interval", 1.hour))
    }
  }
}
