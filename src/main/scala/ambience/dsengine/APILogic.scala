/*
 * Builds a per-user HTTP handler with one route, v1/generate, which hands the JSON body to
 * GenerateDS.
 */
package ambience.dsengine

import ambience.gravity.GravityHelper._
import ambience.module.UserDB.User
import com.alvator.gravity.Gravity.Handler
import com.alvator.gravity.GravitySystem
import com.alvator.gravity.GravityRoute

object APILogic {

  def generate(user: User): Handler =
    // The second argument is ignored; only the user and JSON value reach GenerateDS.
    withJsonBody { json => _ => GenerateDS(user, json) }

  def apiRoute(user: User): Handler = {
    val routes =
      List(
        GravityRoute.path("v1/generate", generate(user))
      )
    GravitySystem.fromRoutes(routes)
  }

}
