/*
 * Builds HTML responses that carry headers which stop browsers and proxies from caching them.
 */
package ambience.framework

import com.alvator.arch.DataBytes
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityResponse
import com.alvator.gravity.GravityResponse.Html

object HtmlResponseBuilder {
  val NoCache = Header("Cache-Control", "no-cache, no-store, must-revalidate")
  /**
   * A fixed past date, so the page is already expired.
   */
  val Expires = Header("Expires", "1970-01-01 00:00:00")
  val StandardHeaders = Headers(List(Html, NoCache, Expires))

  def apply(html: String): GravityResponse = GravityResponse(headers = StandardHeaders, body = DataBytes(html))
}
