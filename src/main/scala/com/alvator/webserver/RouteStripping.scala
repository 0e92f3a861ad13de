/*
 * Wraps a Handler so a fixed path prefix is removed before the request reaches inner. A request
 * whose unmatched path lacks the prefix gets NotFoundResponseT. With no prefix, or a prefix
 * containing a wildcard segment, inner is returned unwrapped.
 */
package com.alvator.webserver

import com.alvator.arch._
import com.alvator.gravity.Gravity._
import com.alvator.gravity._

object RouteStripping extends LoggingHelper2 {

  def apply(optPrefix: Option[Path])(inner: Handler): Handler =
    optPrefix match {
      case Some(prefix) =>
        if (prefix.segments.map(_.value).contains(WildcardSegment.value)) {
          log.error(s"RouteStripping $prefix not supported")
          inner
        } else {
          val count = prefix.segments.length
          log.info(s"RouteStripping $prefix ($count)")
          request =>
            // count is worked out once, when the wrapper is built, not on every request.
            optStartingWith(request, prefix, count).map(inner).getOrElse(NotFoundResponseT)
        }
      case None => inner
    }

  def optStartingWith(request: GravityRequest, prefix: Path, count: Int): Option[GravityRequest] =
    if (request.unmatchedPath.startsWith(prefix)) {
      // The full path and the unmatched path are both descended by the same count, so they stay in
      // step.
      val path = request.path.descend(count)
      val unmatched = request.unmatchedPath.descend(count)
      Some(request.copy(path = path, unmatchedPath = unmatched))
    } else None
}
