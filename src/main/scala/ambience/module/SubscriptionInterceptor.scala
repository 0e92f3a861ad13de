package ambience.module

import com.alvator.arch.Elixir
import com.alvator.gravity.Gravity.Handler
import com.typesafe.config.Config

/**
 * Disabled interceptor that returns the inner handler unchanged.
 */
class NoOpSI extends SubscriptionInterceptor {
  val enabled = false

  def apply(inner: Handler): Handler = inner
}

/** Wraps the server's handler to check the subscription; `enabled` says whether it checks anything. */
trait SubscriptionInterceptor {
  val enabled: Boolean

  def apply(inner: Handler): Handler
}

object SubscriptionInterceptor {

  /** RemoteSI when a subscription validation server is configured (ambience.subscriptions.validate), else NoOpSI. */
  def instance: SubscriptionInterceptor =
    if (Elixir.get[Config].hasPath("ambience.subscriptions.validate")) new RemoteSI else new NoOpSI
}
