/*
 * Renders the logout page template in the request language, or returns "Logout not available" as
 * the page when rendering yields nothing.
 */
package ambience.simplesso.server

import com.alvator.arch.Elixir
import com.alvator.gravity.GravityResponse
import com.alvator.webserver.I18N.Language
import com.alvator.webserver.WebReply

object LogoutForm {
  def logoutHtml(language: Language): String = Elixir.get[WebReply].buildHtml("simple-sso/logout.html", language, I18NHelper.lookup(language)).getOrElse("Logout not available")

  def buildForm(language: Language) = GravityResponse.html(logoutHtml(language))
}
