/*
 * Sends a licence request to a configured URL as a JSON body whose one field holds Base64 of
 * AES-encrypted JSON, producing a Task that yields whether the reply was ok. apply checks that a
 * URL is configured and otherwise logs and yields false; requestFromURL builds, encrypts and posts
 * the payload. Config is read lazily on first use, so Elixir must supply a Config by then.
 */
package ambience.licencedeployer

import ambience.framework.AESCipher
import ambience.licencedeployer.LicenceDeployerModule.{LicenceRequest, LicenceRequestInfo}
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, HttpClientRequest, LoggingHelper2}
import com.typesafe.config.Config
import io.circe.generic.auto._
import io.circe.syntax.EncoderOps
import io.circe.Json
import monix.eval.Task
import org.apache.commons.codec.binary.Base64

import java.nio.charset.StandardCharsets.UTF_8

object RequestLicence extends LoggingHelper2 {

  lazy val config: Config       = Elixir.get[Config]
  /**
   * Trimmed, so a whitespace-only setting counts as empty and disables requests.
   */
  lazy val RequestURL: String   = config.getString(s"ambience.modules.licence-deployer.request-url").trim

  /**
   * The three constants are joined with hyphens to form the AES secret.
   */
  def requestKey: String = RequestKeyA + "-" + RequestKeyB + "-" + RequestKeyC
  val RequestKeyA = "REQUEST_KEY_A"
  val RequestKeyB = "REQUEST_KEY_B"
  val RequestKeyC = "REQUEST_KEY_C"

  lazy val isRequestEnabled: Boolean = RequestURL.nonEmpty

  def apply(user: User, req: LicenceRequest): Task[Boolean] = {
    if (RequestURL.nonEmpty) requestFromURL(user, req)
    else Task {
      log.error(s"URL mode is not enabled for $req")
      false
    }
  }

  /**
   * The timestamp is taken when the Task runs, not when it is built.
   */
  def requestFromURL(user: User, req: LicenceRequest): Task[Boolean] = Task {
    val now = System.currentTimeMillis
    val reqInfo = LicenceRequestInfo(req.name, req.company, req.email, req.remarks, now)

    // The request info is sent as AES-encrypted JSON, Base64-encoded
    val secret = AESCipher.Secret(requestKey)
    val reqInfoString = AESCipher.encrypt(secret, reqInfo.asJson.noSpaces.getBytes(UTF_8))
    val base64 = Json.fromString(Base64.encodeBase64String(reqInfoString))

    // The posted body has the form {"request": "<base64>"}.
    val reply = HttpClientRequest.postJson(RequestURL, Json.fromFields(List("request" -> base64)))
    // Any status that is not ok yields false after logging the status and body.
    if (reply.isOk) {
      log.info("Licence request returns ok")
      true
    }
    else {
      log.error("Licence request returns " + reply.statusCode + ": " + reply.bodyUtf8)
      false
    }
  }

}
