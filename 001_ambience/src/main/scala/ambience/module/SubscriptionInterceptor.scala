package ambience.module

import com.alvator.gravity.Gravity.Handler

/**
 * Disabled interceptor that returns the inner handler unchanged.
 */
class NoOpSI extends SubscriptionInterceptor {
  val enabled = false

  def apply(inner: Handler): Handler = inner
}
