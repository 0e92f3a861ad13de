/*
 * Runs the client side of an OAuth2 authorization-code login, with optional PKCE. getRedirectURIT
 * creates a random state and code verifier, stores them with the original URI in the shared
 * clientState, and returns the authorization URL. On the callback, convertToToken looks up and
 * removes that state, then exchanges the code for tokens, either through a LocalInfoSupplier or by
 * a form POST to the token endpoint, and turns the reply into an AuthGranted. getAuthUserInfo then
 * gets user details from the token's own payload, the local supplier, or an HTTP user info
 * endpoint. The companion reads the extra headers that both HTTP requests send and decodes JWT
 * payloads.
 */
package ambience.sso.client

import java.security.MessageDigest
import java.util.UUID

import com.typesafe.config.Config
import io.circe.parser
import io.circe.{Decoder, Json}
import monix.eval.Task
import monix.execution.Scheduler
import org.apache.commons.codec.binary.Base64
import org.owasp.encoder.Encode

import com.alvator.arch.util.ConfigUtil
import com.alvator.arch.{Crypt, Elixir, HttpClientRequest, LoggingHelper2}
import com.alvator.gravity.Gravity._
import com.alvator.json.JsonLens._

class ClientHandler(clientState: SSOClientState) {

  import ClientHandler._
  import ClientModel.{log => _, _}

  /**
   * Decodes the token endpoint's JSON reply in buildAuthGranted, after fixupChosenToken has run.
   */
  implicit private val replyDecoder: Decoder[Reply] = Decoder.derived[Reply]

  implicit val scheduler: Scheduler = Scheduler.global

  /**
   * Any failure to resolve a supplier becomes None, and the "local" endpoint settings then fall
   * back to their HTTP paths.
   */
  lazy val localInfoSupplier: Option[LocalInfoSupplier] = scala.util.Try {
    Elixir.get[LocalInfoSupplier]
  }.toOption

  /**
   * The message is by-name, so it is only built when debug is on; it is logged at info level.
   */
  def logDebug(s: ServiceDefinition, msg: => String): Task[Unit] = if (s.debug) Task { log.info(msg) } else Task.unit

  /**
   * The state must be stored before the URI is handed out, or the callback's convertToToken would
   * find no entry and reject it.
   */
  def getRedirectURIT(s: ServiceDefinition, responseType: String = "code", scope: Scope, originalUri: OriginalUri): Task[String] =
    for {
      state <- Task(genState())
      _ <- logDebug(s, s"In getRedirectURI with new state: ${state.value}")
      codeVerifier <- Task(buildCodeVerifier(s))
      _ <- logDebug(s, s"Saving state ${state.value}")
      // convertToToken later reads this record to recover the code verifier and the original URI.
      _ <- clientState.set(state, AwaitingAuth(When(System.currentTimeMillis()), state, codeVerifier, originalUri))
      _ <- logDebug(s, s"state $state has been stored")
      reply <- Task(buildRedirectURI(s, responseType, scope, state, codeVerifier))
    } yield reply

  /**
   * The endpoint and authorizationSuffix are appended verbatim, without escaping; elx_now is the
   * current time in milliseconds.
   */
  def buildRedirectURI(s: ServiceDefinition, responseType: String, scope: Scope, state: State, codeVerifier: String): String =
    s"${s.authorizationEndpoint.value}?client_id=${escapeUriParameter(s.clientId.value)}" +
      s"&response_type=${escapeUriParameter(responseType)}" +
      s"&redirect_uri=${escapeUriParameter(s.clientEndpoint.value)}" +
      s"&scope=${escapeUriParameter(scope.value)}" +
      s"&elx_now=${System.currentTimeMillis}" +
      s"&state=${escapeUriParameter(state.value)}" +
      pkceExtras(s, codeVerifier) +
      s.authorizationSuffix

  /**
   * Two UUID strings are 72 characters, which encode to 96 Base64 URL characters; when PKCE is off
   * the verifier is empty and withPKCE leaves it out.
   */
  def buildCodeVerifier(s: ServiceDefinition): String =
    if (s.requiresPKCE) {
      encodeB64(UUID.randomUUID.toString + UUID.randomUUID.toString)
    } else {
      ""
    }

  def encodeB64(s: String): String =
    encodeB64(s.getBytes(Crypt.DEFAULT_ENCODING))

  // URL-safe Base64 without chunking
  def encodeB64(bytes: Array[Byte]): String =
    // The two flags turn off chunking and turn on URL-safe output, which commons-codec writes
    // without '=' padding.
    new String(Base64.encodeBase64(bytes, false, true), Crypt.DEFAULT_ENCODING)

  def pkceExtras(s: ServiceDefinition, codeVerifier: String): String =
    if (s.requiresPKCE) {
      // A SHA-256 digest is 32 bytes, so the S256 challenge is 43 Base64 URL characters.
      val codeChallenge = hashSHA256(codeVerifier)
      s"&code_challenge=$codeChallenge&code_challenge_method=S256"
    } else {
      ""
    }

  def hashSHA256(s: String): String = {
    val md = MessageDigest.getInstance("SHA-256")
    encodeB64(md.digest(s.getBytes(Crypt.DEFAULT_ENCODING)))
  }

  def escapeUriParameter(s: String): String =
    Encode.forUriComponent(s)

  /**
   * The secret is itself a Task, so it is fetched each time a token form is built; adding it
   * replaces any existing client_secret entry.
   */
  def withClientSecretT(s: ServiceDefinition)(map: Map[String, String]): Task[Map[String, String]] =
    s.clientSecret match {
      case Some(ts) => for (secret <- ts) yield map + ("client_secret" -> secret.value)
      case None     => Task.now(map)
    }

  def withPKCE(s: ServiceDefinition, codeVerifier: String)(map: Map[String, String]): Map[String, String] =
    if (s.requiresPKCE) {
      map + ("code_verifier" -> codeVerifier)
    } else {
      map
    }

  /**
   * The form is built in order: base fields, then the PKCE verifier, then the secret; the debug
   * log overwrites client_secret with XXX, and adds that key even when no secret is set.
   */
  def getTokenFormDataT(s: ServiceDefinition, code: Code, codeVerifier: String): Task[Map[String, String]] = {
    val form = Map(
      "client_id"    -> s.clientId.value,
      "grant_type"   -> "authorization_code",
      "code"         -> code.value,
      "redirect_uri" -> s.clientEndpoint.value
    )

    for (m <- withClientSecretT(s)(withPKCE(s, codeVerifier)(form))) yield {
      if (s.debug) log.info(s"getting token ${m + ("client_secret" -> "XXX")}")
      m
    }
  }

  // Without a user info endpoint the user info is read from the token itself
  def getAuthUserInfo(s: ServiceDefinition, authGranted: AuthGranted): Task[Either[String, AuthUserInfo]] =
    // An empty endpoint selects JWT decoding, the value "local" selects the supplier, and any
    // other value is treated as a URL.
    if (s.userInfoEndpoint.value.isEmpty) {
      Task { unpackToken(s, authGranted) }
    } else if (s.userInfoEndpoint.value == "local") {
      localInfoSupplier match {
        case Some(lis) => localInfoRequest(lis, s, authGranted)
        case None =>
          log.warn("userInfoEndpoint==local but no LocalInfoSupplier found")
          sendUserInfoRequest(s, authGranted)
      }
    } else {
      sendUserInfoRequest(s, authGranted)
    }

  /**
   * The supplier's Left passes through unchanged; a Right JSON value is paired with the grant.
   */
  def localInfoRequest(lis: LocalInfoSupplier, s: ServiceDefinition, authGranted: AuthGranted): Task[Either[String, AuthUserInfo]] =
    for (reply <- lis.lookup(authGranted.at)) yield {
      reply.map { json =>
        if (s.debug) {
          log.info(s"localInfoRequest authGranted=$authGranted")
          log.info(s"localInfoRequest json=${json.noSpaces}")
        }
        AuthUserInfo(authGranted, json)
      }
    }

  def sendUserInfoRequest(s: ServiceDefinition, authGranted: AuthGranted): Task[Either[String, AuthUserInfo]] = {
    // ExtraRequestHeaders is added second, so a configured Authorization header would replace the
    // bearer one.
    val requestHeaders          = Map("Authorization" -> s"Bearer ${authGranted.at.token.value}") ++ ExtraRequestHeaders
    if (s.debug) log.info(s"getAuthUserInfo requestHeaders=${requestHeaders + ("Authorization" -> "XXX")}")
    val getAuthUserInfoResponse = HttpClientRequest.getT(s.userInfoEndpoint.value, Map.empty, requestHeaders)

    for (response <- getAuthUserInfoResponse) yield
      // Only status 200 counts as success; any other status gives a Left naming the code, and the
      // response is logged only in debug mode.
      if (response.statusCode == 200) {
        parser.parse(response.bodyUtf8) match {
          case Right(json) =>
            if (s.debug) {
              log.info(s"getAuthUserInfo authGranted=$authGranted")
              log.info(s"getAuthUserInfo json=${json.noSpaces}")
            }
            Right(AuthUserInfo(authGranted, json))
          case Left(err) => Left(s"Can't read json ${response.bodyUtf8} $err")
        }
      } else {
        if (s.debug) {
          log.error(s"getAuthUserInfo got response status ${response.statusCode}")
          log.error(s"getAuthUserInfo got response headers ${response.headers.mkString("\n")}")
          log.error(s"getAuthUserInfo got response entity ${response.bodyUtf8}")
        }
        Left(s"GetAuthUserInfo got a ${response.statusCode}")
      }
  }

  // The stored state is consumed before the code is exchanged for a token
  def convertToToken(s: ServiceDefinition, code: Code, state: State): Task[Either[String, AuthGranted]] =
    clientState.get(state).flatMap {
      case Some(awaitingAuth) =>
        // Deleting before the exchange makes each state single-use: a second callback with the
        // same state is rejected even if this exchange fails.
        clientState.delete(state).flatMap(_ => getToken(s, code, awaitingAuth))
      case None =>
        log.warn(s"convertToToken received invalid state ${state.value}")
        Task.now(Left("Error: invalid state"))
    }

  def getToken(s: ServiceDefinition, code: Code, awaitingAuth: AwaitingAuth): Task[Either[String, AuthGranted]] =
    // When the endpoint is "local" but no supplier was found, this falls back to getRemoteToken.
    if (s.tokenEndpoint.value == "local") {
      localInfoSupplier match {
        case Some(lis) => getLocalToken(lis, s, code, awaitingAuth)
        case None      => getRemoteToken(s, code, awaitingAuth)
      }
    } else {
      getRemoteToken(s, code, awaitingAuth)
    }

  def getLocalToken(lis: LocalInfoSupplier, s: ServiceDefinition, code: Code, awaitingAuth: AwaitingAuth): Task[Either[String, AuthGranted]] = {
    for (ereply <- lis.getAccessToken(code)) yield {
      ereply.map { reply =>
        replyToAuthGranted(s, awaitingAuth.originalUri, reply)
      }
    }
  }

  def getRemoteToken(s: ServiceDefinition, code: Code, awaitingAuth: AwaitingAuth): Task[Either[String, AuthGranted]] = {
    val requestHeaders = Map("Accept" -> "application/json; q=1.0f") ++ ExtraRequestHeaders

    getTokenFormDataT(s, code, awaitingAuth.codeVerifier).flatMap { form =>
      if (s.debug) log.info(s"Sending entity ${form + ("client_secret" -> "XXX")}")
      HttpClientRequest.postT(s.tokenEndpoint.value, form, requestHeaders).flatMap { response =>
        // Unlike the user info call, a failed token response is logged with its body whatever the
        // debug setting.
        if (response.statusCode == 200) {
          buildAuthGranted(s, response.bodyUtf8, awaitingAuth.originalUri)
        } else {
          log.warn(s"Getting token from ${s.tokenEndpoint} returned ${response.statusCode}: ${response.bodyUtf8}")
          Task.now(Left(s"Get Token got a ${response.statusCode}"))
        }
      }
    }
  }

  /**
   * Two failures are told apart: text that is not JSON, and JSON that does not decode as a Reply.
   */
  private def buildAuthGranted(s: ServiceDefinition, entityString: String, originalUri: OriginalUri): Task[Either[String, AuthGranted]] = Task {
    parser.parse(entityString) match {
      case Right(json) =>
        fixupChosenToken(s, json).as[Reply] match {
          case Right(reply) => Right(replyToAuthGranted(s, originalUri, reply))
          case Left(err)    => log.error("Can't read json reply", err); Left("Can't read json reply")
        }
      case Left(err) => log.error(s"Can't parse json: $err"); Left("Can't parse json")
    }
  }

  // With useIdToken, the id_token (if present) replaces the access_token
  def fixupChosenToken(s: ServiceDefinition, json: Json): Json = {
    val idTokenLens = root.id_token.string
    if (s.useIdToken)
      // deepMerge overwrites access_token with the id_token string; if there is no id_token string
      // the JSON is returned unchanged.
      idTokenLens.getOption(json).map { idToken =>
        json.deepMerge(Json.obj("access_token" -> Json.fromString(idToken)))
      }.getOrElse(json)
    else
      json
  }

  def replyToAuthGranted(s: ServiceDefinition, originalUri: OriginalUri, reply: Reply): AuthGranted = {
    if (s.debug) log.info(s"buildAuthGranted reply=$reply")
    val now = System.currentTimeMillis()
    // expires_in is in seconds and ExpiresAt in milliseconds: with now = 1,000,000 and expires_in
    // = 3600, ExpiresAt is 1,000,000 + 3,600,000 = 4,600,000; with no expires_in, there is no
    // Expires.
    val at  = AccessToken(Token(reply.access_token), reply.expires_in.map(ei => Expires(ExpiresIn(ei), ExpiresAt(now + ei * 1000))))
    val rt  = reply.refresh_token.map(Token(_))
    if (s.debug) log.info(s"buildAuthGranted at=$at rt=$rt")
    AuthGranted(at, rt, originalUri)
  }

  /**
   * A fresh random UUID for each redirect, used as the key in clientState.
   */
  private def genState(): State = State(UUID.randomUUID.toString)
}

/**
 * Holds values shared by all handlers; the lazy vals read the configuration on first use.
 */
object ClientHandler extends LoggingHelper2 {

  import ClientModel._

  lazy val config: Config = OAuth2CookieClient.config

  // Header values may be stored encrypted in the configuration
  lazy val ExtraRequestHeaders: Map[String, String] =
    // A decoding failure throws on the first access, that is on the first token or user info
    // request, not at startup; only the header names are logged, sorted.
    ConfigUtil.decode(config.getConfig("extra-request-headers"))(Decoder.decodeMap[String, String]) match {
      case Right(am) =>
        val ret = am.view.mapValues(Crypt.encPrefixDecrypt).toMap
        log.info(s"Extra request headers configured for ${ret.keySet.toList.sorted}")
        ret
      case Left(ex) => throw new RuntimeException(s"Can't parse extra-request-headers: $ex")
    }

  // Reads the payload part of the JWT access token
  def unpackToken(s: ServiceDefinition, authGranted: AuthGranted): Either[String, AuthUserInfo] = {
    // Splitting on '.' and taking index 1 selects the payload segment; a token with no dot gives
    // "Badly formed JWT"; input that is not valid Base64 makes the decoder throw, which fails the
    // Task in getAuthUserInfo instead of returning Left.
    authGranted.at.token.value.split("\\.").lift(1).map { content =>
      parser.parse(new String(java.util.Base64.getUrlDecoder.decode(content), UTF_8)) match {
        case Right(json) =>
          Right(AuthUserInfo(authGranted, json))
        case Left(err) =>
          log.error(s"Can't decode JWT Content $content: $err")
          Left("Can't decode JWT content")
      }
    } getOrElse {
      Left("Badly formed JWT")
    }
  }

}
