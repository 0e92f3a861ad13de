/*
 * Renders a localized message page, with a relative base path computed from how deep the request
 * sits below "simple-sso".
 */
package ambience.simplesso.server

import com.alvator.arch.Elixir
import com.alvator.gravity.{GravityRequest, GravityResponse}
import com.alvator.webserver.I18N.Language
import com.alvator.webserver.{I18N, WebReply}

object WebMessage {
  lazy val webReply: WebReply = Elixir.get[WebReply]

  def getResponse(request: GravityRequest, key: String): GravityResponse = {
    val path = request.path.segments.dropWhile(seg => seg.value != "simple-sso")
    // Example: path simple-sso/x/y has length 3, so depth 2 and base "../..".
    getResponse(path.length - 1, I18N.getAcceptLanguage(request), key)
  }

  def getResponse(depth: Int, lang: Language, key: String): GravityResponse = {
    val base = List.fill(depth)("..").mkString("/")
    val i18n = I18NHelper.lookup(lang)
    // Keys found in i18n take precedence over base and msg.
    val lookup = i18n orElse Map("base" -> base, "msg" -> i18n(key))
    webReply.buildHtml("simple-sso/_message.html", lang, lookup)
      .map(GravityResponse.html)
      .getOrElse(GravityResponse.text(key))
  }
}
