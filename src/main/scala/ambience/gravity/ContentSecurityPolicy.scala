package ambience.gravity

import com.alvator.gravity.Gravity.{Handler, Header}

/**
 * Gives HTML responses that carry no Content-Security-Policy of their own (none configured in
 * ambience.web.response-headers) a policy that lets only this site frame them.
 */
object ContentSecurityPolicy {

  val HeaderName: String = "Content-Security-Policy"
  val DefaultPolicy: String = "frame-ancestors 'self'"

  def apply(inner: Handler): Handler = request =>
    inner(request).map { response =>
      val isHtml = response.headers.get("Content-Type").exists(_.toLowerCase.startsWith("text/html"))
      if (isHtml && response.headers.get(HeaderName).isEmpty) response.withHeader(Header(HeaderName, DefaultPolicy))
      else response
    }
}
