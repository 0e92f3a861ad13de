/*
 * Wraps a JavaScript string in a GravityResponse with the Javascript header plus the NoCache and
 * Expires headers reused from HtmlResponseBuilder.
 */
package ambience.framework

import com.alvator.arch.DataBytes
import com.alvator.gravity.Gravity.Headers
import com.alvator.gravity.GravityResponse

import HtmlResponseBuilder.{Expires, NoCache}
import com.alvator.gravity.GravityResponse.Javascript

object JSResponseBuilder {
  val StandardHeaders: Headers = Headers(Javascript, NoCache, Expires)

  def apply(js: String): GravityResponse = GravityResponse(headers = StandardHeaders, body = DataBytes(js))
}
