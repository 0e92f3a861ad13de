package ambience.housekeeping

import java.util.concurrent.TimeUnit.MILLISECONDS

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.mongodb.{MongoDB, RichMongoDatabase}
import com.typesafe.config.{Config, ConfigFactory}
import monix.eval.Task
import monix.execution.{Cancelable, Scheduler}

import scala.concurrent.duration._

/**
 * Drops the collections that ETL steps leave in the temp database (MongoDB.temp, their scratch space, which they
 * drop when done) after a failed or stopped run: a collection that this cleaner has seen there for longer than
 * `max-age` is taken as left over. It runs a minute after start, then every `interval`, on monix's global
 * scheduler. Settings under `ambience.collection-cleaner`: enabled (true), max-age (1d), interval (1h).
 */
class CollectionCleaner(config: Config, mongoDB: MongoDB) extends Elixir.OnShutdown with LoggingHelper2 {
  import CollectionCleaner._

  private val c = if (config.hasPath(ConfigPath)) config.getConfig(ConfigPath) else ConfigFactory.empty
  private def duration(key: String, default: FiniteDuration) =
    if (c.hasPath(key)) c.getDuration(key, MILLISECONDS).millis else default

  val enabled: Boolean = !c.hasPath("enabled") || c.getBoolean("enabled")
  val maxAge: FiniteDuration = duration("max-age", 1.day)
  val interval: FiniteDuration = duration("interval", 1.hour)

  /** The temp collections by the time this cleaner first saw them. */
  @volatile private var firstSeen = Map.empty[String, Long]

  private val schedule: Cancelable =
    if (!enabled) Cancelable.empty
    else Scheduler.global.scheduleAtFixedRate(StartDelay, interval) {
      cleanT(System.currentTimeMillis)
        .onErrorHandle(ex => log.error(s"Temp collection cleaning failed: $ex", ex))
        .runAsyncAndForget(using Scheduler.global)
    }

  /** Drops the temp collections first seen more than max-age before `now`; gives their names. */
  def cleanT(now: Long): Task[List[String]] = {
    val temp = RichMongoDatabase(mongoDB.temp)
    for {
      names <- temp.listCollectionNamesO.filterNot(_.startsWith("system.")).toListL
      seen   = names.map(n => n -> firstSeen.getOrElse(n, now)).toMap
      stale  = seen.collect { case (n, t) if now - t > maxAge.toMillis => n }.toList.sorted
      _     <- Task.traverse(stale)(n => temp.getRichCollection(n).dropT())
      _     <- Task { firstSeen = seen -- stale }
      _     <- if (stale.isEmpty) Task.unit else log.infoT(s"Dropped ${stale.size} left-over temp collections: ${stale.mkString(", ")}")
    } yield stale
  }

  def onShutdown(): Unit = schedule.cancel()
}

object CollectionCleaner {
  val ConfigPath = "ambience.collection-cleaner"
  val StartDelay: FiniteDuration = 1.minute
}
