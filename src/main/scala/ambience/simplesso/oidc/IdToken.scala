/*
 * Builds the claims of an OpenID Connect id token for a client and user, paired with the access
 * token. The token's text is produced lazily by OIDC.sign.
 */
package ambience.simplesso.oidc

import ambience.module.ProjectConfig
import ambience.simplesso.server.ServerModel.{AccessToken, ClientInfo, UserInfo}
import com.alvator.arch.Elixir
import io.circe.Json

/** An OpenID Connect id token given with an access token; its text is the signed JWT. */
final case class IdToken(access: AccessToken, claims: Json) {
  /**
   * A lazy val, so the JWT is signed once on first use and the same string is returned after that.
   */
  override lazy val toString: String = OIDC.sign(claims)
}

object IdToken {
  def build(clientInfo: ClientInfo, tok: AccessToken, ui: UserInfo, groups: List[String]): IdToken = {
    // Claims use whole seconds, so with now = 1000 the token has iat 1000 and exp 4600.
    val now = System.currentTimeMillis / 1000
    // The issuer is the project's web URL plus "/simple-sso". Both name and preferred_username
    // carry the username.
    IdToken(tok, Json.obj(
      "iss"                -> Json.fromString(Elixir.get[ProjectConfig].WebURL + "/simple-sso"),
      "sub"                -> Json.fromString(ui.sub.value),
      "aud"                -> Json.fromString(clientInfo.id.value),
      "iat"                -> Json.fromLong(now),
      "exp"                -> Json.fromLong(now + OIDC.ExpiresSecs),
      "name"               -> Json.fromString(ui.username.value),
      "preferred_username" -> Json.fromString(ui.username.value),
      "email"              -> Json.fromString(ui.email.value),
      "groups"             -> Json.fromValues(groups.map(Json.fromString))))
  }
}
