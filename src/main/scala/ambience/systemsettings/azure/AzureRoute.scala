/*
 * On first access, builds a handler that sends requests under the "blob" path prefix to
 * BlobRoute's handler.
 */
package ambience
package systemsettings.azure

import com.alvator.gravity._

object AzureRoute {

  lazy val routes = List(
    GravityRoute.pathPrefix("blob", BlobRoute.handler)
  )

  lazy val handler = GravitySystem.fromRoutes(routes)
}
