package ambience.module

import com.alvator.arch.LoggingHelper2

/**
 * Sizes Scala's global thread pool, which monix's global Scheduler runs on, before its first use: at least
 * ELX_MIN_THREADS threads (default 8, or the number of cores if more), at most ELX_MAX_THREADS (default 256). Set
 * system properties scala.concurrent.context.minThreads / maxThreads win.
 */
object SetupMinMaxThreads extends LoggingHelper2 {

  def run(): Unit = {
    val cores = Runtime.getRuntime.availableProcessors
    set("scala.concurrent.context.minThreads", "ELX_MIN_THREADS", math.max(8, cores))
    set("scala.concurrent.context.maxThreads", "ELX_MAX_THREADS", math.max(256, cores))
  }

  private def set(property: String, env: String, default: Int): Unit =
    if (System.getProperty(property) == null) {
      val value = sys.env.get(env).flatMap(_.trim.toIntOption).filter(_ > 0).getOrElse(default)
      System.setProperty(property, value.toString)
      log.info(s"$property = $value")
    }
}
