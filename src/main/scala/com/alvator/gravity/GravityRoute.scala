package com.alvator.gravity

import com.alvator.gravity.Gravity._

import scala.annotation.targetName

/**
 * A route: the handler takes the requests that the matcher accepts, after `update` has adjusted them (usually by
 * moving the matched segments out of `unmatchedPath`).
 */
final case class GravityRoute(matcher: RequestMatcher, handler: Handler, update: GravityRequest => GravityRequest)

/**
 * Route builders. A pattern is a path whose "*" segments take any one segment; "" is the root.
 *  - `path` takes an unmatched path of exactly the pattern's length, `pathPrefix` one that starts with the pattern.
 *  - Both move the pattern's segments up to its first "*" out of `unmatchedPath`, so the handler finds the first
 *    wildcard's value (or, after a prefix, the next segment) as the first unmatched segment (see GravityHelper.seg1).
 *  - With a method, the route takes only requests of that method; others go on to the next routes.
 *  - The "Only" forms say the path serves that method only: a request of another method that no route takes gets
 *    405 Method Not Allowed instead of 404.
 */
object GravityRoute {

  /** Matches the unmatched path (and the method, if any) against a pattern. */
  private[gravity] final case class PathMatcher(
    pattern: Path,
    prefix: Boolean,
    method: Option[HttpMethod],
    methodOnly: Boolean
  ) extends RequestMatcher {

    def pathMatches(req: GravityRequest): Boolean = {
      val segments = req.unmatchedPath.segments
      val lengthOk = if (prefix) segments.length >= pattern.segments.length else segments.length == pattern.segments.length
      lengthOk && pattern.segments.zip(segments).forall { case (p, s) => p == WildcardSegment || p == s }
    }

    def matches(req: GravityRequest): Boolean = pathMatches(req) && method.forall(_ == req.method)

    /** The path is this route's but the method is not, and the route serves its method only. */
    def refusesMethod(req: GravityRequest): Boolean = methodOnly && pathMatches(req) && !method.forall(_ == req.method)
  }

  /** Rejects requests of other methods with 405 Method Not Allowed. */
  def only(method: HttpMethod, handler: Handler): Handler =
    request => if (request.method == method) handler(request) else MethodNotAllowedResponseT

  /** Moves the first n segments of the unmatched path out of it. */
  def descend(n: Int): GravityRequest => GravityRequest =
    request => request.copy(unmatchedPath = request.unmatchedPath.descend(n))

  def all(handler: Handler): GravityRoute = GravityRoute(RequestMatcher.all, handler, identity)

  def path(pattern: String, handler: Handler): GravityRoute = build(pattern, false, None, false, handler)
  @targetName("path1")
  def path(pattern: String)(handler: Handler): GravityRoute = path(pattern, handler)
  def path(method: HttpMethod, pattern: String, handler: Handler): GravityRoute =
    build(pattern, false, Some(method), false, handler)
  @targetName("path2")
  def path(method: HttpMethod, pattern: String)(handler: Handler): GravityRoute = path(method, pattern, handler)
  @targetName("path3")
  def path(method: HttpMethod)(pattern: String)(handler: Handler): GravityRoute = path(method, pattern, handler)

  def pathOnly(method: HttpMethod, pattern: String, handler: Handler): GravityRoute =
    build(pattern, false, Some(method), true, handler)
  @targetName("pathOnly2")
  def pathOnly(method: HttpMethod, pattern: String)(handler: Handler): GravityRoute = pathOnly(method, pattern, handler)
  @targetName("pathOnly3")
  def pathOnly(method: HttpMethod)(pattern: String)(handler: Handler): GravityRoute = pathOnly(method, pattern, handler)

  def pathPrefix(pattern: String, handler: Handler): GravityRoute = build(pattern, true, None, false, handler)
  @targetName("pathPrefix1")
  def pathPrefix(pattern: String)(handler: Handler): GravityRoute = pathPrefix(pattern, handler)
  def pathPrefix(method: HttpMethod, pattern: String, handler: Handler): GravityRoute =
    build(pattern, true, Some(method), false, handler)
  @targetName("pathPrefix2")
  def pathPrefix(method: HttpMethod, pattern: String)(handler: Handler): GravityRoute = pathPrefix(method, pattern, handler)
  @targetName("pathPrefix3")
  def pathPrefix(method: HttpMethod)(pattern: String)(handler: Handler): GravityRoute = pathPrefix(method, pattern, handler)

  def pathPrefixOnly(method: HttpMethod, pattern: String, handler: Handler): GravityRoute =
    build(pattern, true, Some(method), true, handler)
  @targetName("pathPrefixOnly2")
  def pathPrefixOnly(method: HttpMethod, pattern: String)(handler: Handler): GravityRoute =
    pathPrefixOnly(method, pattern, handler)
  @targetName("pathPrefixOnly3")
  def pathPrefixOnly(method: HttpMethod)(pattern: String)(handler: Handler): GravityRoute =
    pathPrefixOnly(method, pattern, handler)

  private def build(pattern: String, prefix: Boolean, method: Option[HttpMethod], methodOnly: Boolean,
                    handler: Handler): GravityRoute = {
    val p = Path(pattern)
    GravityRoute(PathMatcher(p, prefix, method, methodOnly), handler, descend(p.segments.takeWhile(_ != WildcardSegment).length))
  }
}
