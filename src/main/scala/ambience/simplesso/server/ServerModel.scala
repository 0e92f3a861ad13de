/*
 * Defines the data model of the sign-on server: its configuration, one record per incoming request
 * kind, the stored client and user records, and single-field wrapper types that stop values of
 * different meanings from being swapped by mistake. The request records and stored records are
 * built from the wrappers, not from raw strings. Circe codecs for the language and several
 * wrappers encode each one as a bare JSON string or number rather than as an object with a value
 * field.
 */
package ambience.simplesso.server

import com.alvator.webserver.I18N.Language

import io.circe.{Decoder, Encoder}

object ServerModel:

  final case class ServerConfig(
      isHttps: Boolean,
      cookieName: String,
      sessionLength: Long,
      maxLoginDelay: Long
  )

  final case class CodeRequest(
      when: When,
      clientId: ClientId,
      responseType: ResponseType,
      redirectUri: RedirectUri,
      scope: Option[Scope],
      state: State,
      cookie: Cookie,
      language: Language
  )

  /**
   * Keeps the client secret optional, whereas OIDCTokenRequest bundles id and secret in a
   * ClientInfo, where the secret is required.
   */
  final case class TokenRequest(
      clientId: ClientId,
      clientSecret: Option[ClientSecret],
      grantType: GrantType,
      code: Code,
      redirectUri: RedirectUri
  )

  final case class OIDCTokenRequest(
      clientInfo: ClientInfo,
      grantType: GrantType,
      code: Code,
      redirectUri: RedirectUri
  )

  /**
   * Carries the user's credentials, including a Totp, instead of a Code.
   */
  final case class ResourceOwnerPasswordRequest(
      clientId: ClientId,
      clientSecret: Option[ClientSecret],
      grantType: GrantType,
      username: Username,
      password: Password,
      totp: Totp
  )

  final case class LoginRequest(
      username: Username,
      password: Password,
      totp: Totp,
      rnd: Rnd,
      cookie: Cookie,
      language: Language
  )

  final case class ResetRequest(username: Username, rnd: Rnd, cookie: Cookie, language: Language)

  /**
   * Pairs a Code with the user it was issued for, plus a When, so the confirming step can tie the
   * code back to one username, user id and email.
   */
  final case class ResetConfirmation(when: When, code: Code, username: Username, userId: UserId, email: Email)

  final case class LogoutRequest(cookie: Cookie, ret: Option[ReturnUri], language: Language)

  final case class AccessToken(token: Token)
  final case class UserInfoRequest(at: AccessToken)
  final case class UserInfo(sub: Sub, username: Username, email: Email, changePassword: Boolean, when: When)

  /**
   * The defaults let a client be built from id, secret, redirect URI and name alone. That client
   * shows the TOTP row and has no custom login or landing page.
   */
  final case class ClientRecord(
      clientId: ClientId,
      clientSecret: Option[ClientSecret],
      redirectUri: RedirectUri,
      clientName: ClientName,
      showTotpRow: Boolean = true,
      clientLoginPage: Option[ClientLoginPage] = None,
      clientLandingPage: Option[ClientLandingPage] = None
  )

  final case class SimpleUserRecord(
      sub: Sub,
      username: Username,
      email: Email,
      totp: Totp,
      hashedPassword: HashedPassword,
      changePassword: Boolean,
      json: Json
  ):
    /**
     * Copies every field except totp and hashedPassword, so the resulting UserRecord holds no
     * credential data.
     */
    def asUserRecord: UserRecord = UserRecord(sub, username, email, changePassword, json)

  final case class UserRecord(sub: Sub, username: Username, email: Email, changePassword: Boolean, json: Json)

  final case class CookieRnd(cookie: Cookie, rnd: Rnd)

  final case class When(value: Long)                extends AnyVal
  final case class ClientId(value: String)          extends AnyVal
  /**
   * The masked toString also applies when an enclosing case class such as TokenRequest or
   * ClientRecord is printed, because case-class toString calls each field's toString. Equality and
   * the value field still use the real secret.
   */
  final case class ClientSecret(value: String)      extends AnyVal:
    override def toString(): String = "ClientSecret(XXX)"
  final case class ClientInfo(id: ClientId, secret: ClientSecret)
  final case class ClientName(value: String)        extends AnyVal
  final case class ClientLoginPage(value: String)   extends AnyVal
  final case class ClientLandingPage(value: String) extends AnyVal
  final case class Code(value: String)              extends AnyVal
  /**
   * Holds both name and value, so it cannot be a value class, which allows only one field.
   */
  final case class Cookie(name: String, value: String)
  final case class GrantType(value: String)         extends AnyVal
  final case class Password(value: String)          extends AnyVal
  final case class RedirectUri(value: String)       extends AnyVal
  final case class ReturnUri(value: String)         extends AnyVal
  final case class ResponseType(value: String)      extends AnyVal
  final case class Rnd(value: String)               extends AnyVal
  final case class Scope(value: String)             extends AnyVal
  final case class State(value: String)             extends AnyVal
  final case class Totp(value: String)              extends AnyVal
  final case class Username(value: String)          extends AnyVal
  final case class UserId(value: String)            extends AnyVal
  final case class Email(value: String)             extends AnyVal
  final case class Sub(value: String)               extends AnyVal
  final case class Token(value: String)                   extends AnyVal
  /**
   * Masked the same way as ClientSecret, so a printed SimpleUserRecord shows HashedPassword(XXX).
   */
  final case class HashedPassword(value: String)          extends AnyVal:
    override def toString(): String = "HashedPassword(XXX)"
  final case class Json(value: String)                    extends AnyVal

  /**
   * Writes a Language as its value string. Reading wraps any JSON string in Language without
   * checking it.
   */
  implicit val langEncoder: Encoder[Language] = Encoder.encodeString.contramap(_.value)
  implicit val langDecoder: Decoder[Language] = Decoder.decodeString.map(Language(_))

  /**
   * Placing the codecs in the companion puts them in implicit scope, so circe finds them with no
   * import. Sub("abc") encodes as "abc", not {"value":"abc"}. A non-string JSON value fails to
   * decode.
   */
  object Sub:
    implicit val encoder: Encoder[Sub] = Encoder.encodeString.contramap(_.value)
    implicit val decoder: Decoder[Sub] = Decoder.decodeString.map(Sub(_))

  object Username:
    implicit val encoder: Encoder[Username] = Encoder.encodeString.contramap(_.value)
    implicit val decoder: Decoder[Username] = Decoder.decodeString.map(Username(_))

  object Email:
    implicit val encoder: Encoder[Email] = Encoder.encodeString.contramap(_.value)
    implicit val decoder: Decoder[Email] = Decoder.decodeString.map(Email(_))

  /**
   * The only wrapper here encoded as a number: When(42) becomes 42, and decoding goes through
   * circe's Long decoder.
   */
  object When:
    implicit val encoder: Encoder[When] = Encoder.encodeLong.contramap(_.value)
    implicit val decoder: Decoder[When] = Decoder.decodeLong.map(When(_))

  object ClientId:
    implicit val encoder: Encoder[ClientId] = Encoder.encodeString.contramap(_.value)
    implicit val decoder: Decoder[ClientId] = Decoder.decodeString.map(ClientId(_))

  object ResponseType:
    implicit val encoder: Encoder[ResponseType] = Encoder.encodeString.contramap(_.value)
    implicit val decoder: Decoder[ResponseType] = Decoder.decodeString.map(ResponseType(_))

  object RedirectUri:
    implicit val encoder: Encoder[RedirectUri] = Encoder.encodeString.contramap(_.value)
    implicit val decoder: Decoder[RedirectUri] = Decoder.decodeString.map(RedirectUri(_))

  object Scope:
    implicit val encoder: Encoder[Scope] = Encoder.encodeString.contramap(_.value)
    implicit val decoder: Decoder[Scope] = Decoder.decodeString.map(Scope(_))

  object State:
    implicit val encoder: Encoder[State] = Encoder.encodeString.contramap(_.value)
    implicit val decoder: Decoder[State] = Decoder.decodeString.map(State(_))

  /**
   * Code, like the other string wrappers here, gives up the wrapper in its JSON form, so it
   * round-trips as a plain string.
   */
  object Code:
    implicit val encoder: Encoder[Code] = Encoder.encodeString.contramap(_.value)
    implicit val decoder: Decoder[Code] = Decoder.decodeString.map(Code(_))

  object UserId:
    implicit val encoder: Encoder[UserId] = Encoder.encodeString.contramap(_.value)
    implicit val decoder: Decoder[UserId] = Decoder.decodeString.map(UserId(_))

end ServerModel
