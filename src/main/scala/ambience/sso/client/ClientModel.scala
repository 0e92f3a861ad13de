/*
 * Wraps each string or number in the sign-on flow in its own value class, so endpoints, tokens,
 * codes and ids can't be passed in place of one another. When, State and OriginalUri get JSON
 * codecs, and the larger records are built from these wrappers. buildServiceDefinition reads one
 * named config block, decrypts the client id, secret and authorization suffix, and fills unset
 * optional settings with defaults. It then hands the result to Discovery.augment together with the
 * discovery string.
 */
package ambience.sso.client

import ambience.arch.Arch
import ambience.framework.SecretsUtil
import com.alvator.arch.Crypt
import com.alvator.arch.LoggingHelper2
import com.typesafe.config.Config
import io.circe.Decoder
import io.circe.Encoder
import io.circe.Json
import monix.eval.Task

object ClientModel extends LoggingHelper2 {
    final case class ServiceId(value: String) extends AnyVal
    final case class Token(value: String) extends AnyVal
    final case class ExpiresIn(value: Long) extends AnyVal
    final case class ExpiresAt(value: Long) extends AnyVal
    final case class AuthorizationEndpoint(value: String) extends AnyVal
    final case class ResourceEndpoint(value: String) extends AnyVal
    final case class TokenEndpoint(value: String) extends AnyVal
    final case class UserInfoEndpoint(value: String) extends AnyVal
    final case class LogoutEndpoint(value: String) extends AnyVal
    final case class ClientId(value: String) extends AnyVal
    final case class ClientSecret(value: String) extends AnyVal {
        // never show the secret itself
        override def toString(): String = "ClientSecret(XXX)"
    }
    final case class ClientEndpoint(value: String) extends AnyVal
    final case class Code(value: String) extends AnyVal
    final case class State(value: String) extends AnyVal
    final case class OriginalUri(value: String) extends AnyVal
    final case class When(value: Long) extends AnyVal

    final case class Cookie(value: String) extends AnyVal

    object When {

        /**
         * The encoder nests the number under a "value" key instead of writing it bare, so When(42)
         * becomes {"value":42}.
         */
        implicit val encodeItemType: Encoder[When] = (a: When) => Json.obj(
            "value" -> Json.fromLong(a.value)
        )
        /**
         * This decoder accepts only the nested shape the encoder writes, and it fails if "value"
         * is missing or isn't a Long.
         */
        implicit val decodeItemType: Decoder[When] = (c: io.circe.HCursor) => for {
            value <- c.downField("value").as[Long]
        } yield {
            When(value)
        }
    }

    object State {

        implicit val encodeItemType: Encoder[State] = (a: State) => Json.obj(
            "value" -> Json.fromString(a.value)
        )
        /**
         * Like the When decoder, this reads the string from the "value" field, so {"value":"abc"}
         * gives State("abc").
         */
        implicit val decodeItemType: Decoder[State] = (c: io.circe.HCursor) => for {
            value <- c.downField("value").as[String]
        } yield {
            State(value)
        }
    }

    object OriginalUri {

        implicit val encodeItemType: Encoder[OriginalUri] = (a: OriginalUri) => Json.obj(
            "value" -> Json.fromString(a.value)
        )
        /**
         * Decoding fails rather than defaulting when "value" is absent or isn't a string.
         */
        implicit val decodeItemType: Decoder[OriginalUri] = (c: io.circe.HCursor) => for {
            value <- c.downField("value").as[String]
        } yield {
            OriginalUri(value)
        }
    }

    final case class Expires(in: ExpiresIn, at: ExpiresAt)
    final case class AccessToken(token: Token, expires: Option[Expires])
    /**
     * Holds what must be kept between sending the user to authorization and handling the callback:
     * the state to compare, the PKCE code verifier and the URI to return to.
     */
    final case class AwaitingAuth(when: When, state: State, codeVerifier: String, originalUri: OriginalUri)
    final case class AuthGranted(at: AccessToken, optRefreshToken: Option[Token], originalUri: OriginalUri)
    final case class UserInfo(json: Json)
    final case class AuthUserInfo(authGranted: AuthGranted, json: Json)
    final case class RequestInfo(peerIP: Option[String], requestIP: String)

    /**
     * clientSecret is an optional Task, so the caller must run it to get the decrypted secret.
     */
    final case class ServiceDefinition(name: ServiceId,
        authorizationEndpoint: AuthorizationEndpoint, tokenEndpoint: TokenEndpoint, userInfoEndpoint: UserInfoEndpoint,
        resourceEndpoint: ResourceEndpoint, logoutEndpoint: LogoutEndpoint,
        clientId: ClientId, clientSecret: Option[monix.eval.Task[ClientSecret]], clientEndpoint: ClientEndpoint,
        requiresPKCE: Boolean, useIdToken: Boolean, authorizationSuffix: String,
        debug: Boolean)

    /**
     * Field names are in snake case, mirroring the keys of an OAuth token response.
     */
    final case class Reply(refresh_token: Option[String], access_token: String, expires_in: Option[Long])

    trait LocalInfoSupplier {
        def resourceAuthentication(clientId: String, clientSecret: Option[String], username: String,
            password: String, totp: String): Task[String]
        def getAccessToken(code: Code): Task[Either[String, Reply]]
        def lookup(token: AccessToken): Task[Either[String, Json]]
    }

    /**
     * The block must have authorization, token, userinfo, logout, authorization-suffix and client
     * id, secret and endpoint. Typesafe Config throws if any of these is missing.
     */
    def buildServiceDefinition(config: Config, name: String): ServiceDefinition = {
        log.info(s"buildServiceDefinition $name")
        val sd = config.getConfig(name)
        val client = sd.getConfig("client")
        // An absent discovery key becomes an empty string, not an error.
        val discovery = if (sd.hasPath("discovery")) sd.getString("discovery") else ""
        // The configured secret string goes through Arch.opts, and any value it yields is mapped
        // to a decryption Task.
        val tOptSecret = Arch.opts(client.getString("secret"))
            .map(s => SecretsUtil.systemPrefixDecrypt(s, false).map(ClientSecret.apply))
        val base = ServiceDefinition(
            ServiceId(name),
            AuthorizationEndpoint(sd.getString("authorization")),
            TokenEndpoint(sd.getString("token")),
            UserInfoEndpoint(sd.getString("userinfo")),
            ResourceEndpoint(if (sd.hasPath("resource")) sd.getString("resource") else ""),
            LogoutEndpoint(sd.getString("logout")),
            ClientId(Crypt.encPrefixDecrypt(client.getString("id"))),
            tOptSecret,
            ClientEndpoint(client.getString("endpoint")),
            if (sd.hasPath("requiresPKCE")) sd.getBoolean("requiresPKCE") else false,
            if (sd.hasPath("useIdToken")) sd.getBoolean("useIdToken") else false,
            Crypt.encPrefixDecrypt(sd.getString("authorization-suffix")),
            if (sd.hasPath("debug")) sd.getBoolean("debug") else false
        )
        // The caller receives Discovery.augment's result, not base itself.
        Discovery.augment(discovery, base)
    }

    final case class Scope(value: String) extends AnyVal

    val GMailSendScope = Scope("https://www.googleapis.com/auth/gmail.send")
}
