package ambience.module

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.mongodb.MongoDB

/** Pings MongoDB (from the minute tick) and raises an alert in the log when it fails or is slower than alertMs. */
object PingAlert extends LoggingHelper2 {

  def run(alertMs: Long): Unit = {
    val start = System.currentTimeMillis
    val ok = Elixir.get[MongoDB].isValid
    val took = System.currentTimeMillis - start
    if (!ok) log.error(s"MongoDB ping alert: no answer after ${took}ms")
    else if (took > alertMs) log.warn(s"MongoDB ping alert: ${took}ms, over the limit of ${alertMs}ms")
    else log.debug(s"MongoDB ping ${took}ms")
  }
}
