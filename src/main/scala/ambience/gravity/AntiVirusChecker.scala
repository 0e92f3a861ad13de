package ambience.gravity

import com.alvator.gravity.Gravity.Handler
import com.alvator.gravity.{GravityRequest, GravityResponse}
import monix.eval.Task

/**
 * Sits in front of the routes where uploads could be scanned before a handler sees them. No scanner is configured,
 * so every request passes to the inner handler as it came.
 */
class AntiVirusChecker(inner: Handler) extends Handler {
  override def apply(request: GravityRequest): Task[GravityResponse] = inner(request)
}
