package com.alvator.gravity

/** Decides whether a route takes a request. */
trait RequestMatcher {
  def matches(req: GravityRequest): Boolean
}

object RequestMatcher {

  val all: RequestMatcher = _ => true

  /** Requests whose unmatched path ends with the suffix, e.g. ".html". */
  def endsWith(suffix: String): RequestMatcher = req => req.unmatchedPath.toString.endsWith(suffix)
}
