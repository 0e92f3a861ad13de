/*
 * Declares a link-redirect route; the default answers with Gravity.NotFoundHandler.
 */
package ambience.api

import com.alvator.gravity.Gravity

trait LinkRedirector {
  def route: Gravity.Handler
}

object NoLinkRedirector extends LinkRedirector {
  val route: Gravity.Handler = Gravity.NotFoundHandler
}
