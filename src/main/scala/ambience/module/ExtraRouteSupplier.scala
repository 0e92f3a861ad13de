/*
 * Lets a module contribute extra routes, each a path segment paired with its handler.
 */
package ambience.module

import com.alvator.gravity.Gravity.{Handler, Segment}

trait ExtraRouteSupplier {
  import ExtraRouteSupplier._

  def extraRoutes: List[ExtraRoute]
}

object ExtraRouteSupplier {
  final case class ExtraRoute(id: Segment, route: Handler)
}
