/*
 * Wraps a handler with a fixed entity tag: when the first If-None-Match header contains the ETag
 * header's value as a substring, a not-modified response is returned without running the inner
 * handler; otherwise the inner response gains the ETag header.
 */
package com.alvator.webserver

import com.alvator.gravity.Gravity.{Handler, Header, Headers, Status}
import com.alvator.gravity.{Gravity, GravityRequest, GravityResponse}
import monix.eval.Task

object ETagHandler {
  def apply(etag: String)(inner: Handler): Handler = new ETagHandler(etag, inner)
}

class ETagHandler(etag: String, inner: Handler) extends Handler {

  override def apply(request: GravityRequest): Task[GravityResponse] = {
    request.headers.get("If-None-Match") match {
      case Some(header) if header.contains(etagHeader.value) =>
        Task.now(Gravity.NotModified(etag))
      case _ =>
        inner(request).map { response =>
          response.withHeader(etagHeader)
        }
    }
  }

  val etagHeader: Header = Header.ETag(etag)

  val NotModified: GravityResponse = GravityResponse(Status.NotModified, Headers(etagHeader))

}
