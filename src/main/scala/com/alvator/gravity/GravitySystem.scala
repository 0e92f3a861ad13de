package com.alvator.gravity

import com.alvator.gravity.Gravity._

/** Joins routes into one handler. */
object GravitySystem {

  /** The first route that matches takes the request; with none, 404 (or 405, see GravityRoute). */
  def fromRoutes(routes: GravityRoute*): Handler = fromRoutes(routes.toList)

  def fromRoutes(routes: List[GravityRoute]): Handler = request =>
    routes.find(_.matcher.matches(request)) match {
      case Some(route) => route.handler(route.update(request))
      case None =>
        val refused = routes.exists(_.matcher match {
          case m: GravityRoute.PathMatcher => m.refusesMethod(request)
          case _                           => false
        })
        if (refused) MethodNotAllowedResponseT else NotFoundResponseT
    }

  /** Dispatches on the first unmatched segment, which the chosen handler no longer sees as unmatched; else 404. */
  def fromMap(handlers: Map[Segment, Handler]): Handler = request =>
    request.unmatchedPath.segments.headOption.flatMap(handlers.get) match {
      case Some(handler) => handler(request.copy(unmatchedPath = request.unmatchedPath.descend(1)))
      case None          => NotFoundResponseT
    }
}
