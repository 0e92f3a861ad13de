/*
 * Builds one handler that sends requests under the "s3" path prefix to S3Route's handler.
 */
package ambience
package systemsettings.aws

import com.alvator.gravity._

object AWSRoute {

  val routes = List(
    GravityRoute.pathPrefix("s3", S3Route.handler)
  )

  val handler = GravitySystem.fromRoutes(routes)
}
