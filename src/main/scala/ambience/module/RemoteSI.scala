/*
 * Wraps request handlers so that requests whose last path segment ends in ".html" may trigger a
 * remote subscription check, and a failed check gives a temporary redirect to the configured URL
 * with the licence key as the query. The check posts the system id and licence key to a validation
 * URL and decodes the JSON reply. It rejects the reply if its timestamp is too far from local time
 * or its signature fails, and otherwise returns the reported validity. lastTest lets html requests
 * within the test interval pass without a remote call.
 */
package ambience.module

import com.alvator.arch.{Elixir, HttpClientRequest}
import com.alvator.arch.LoggingHelper2
import HttpClientRequest._
import com.alvator.gravity.{Gravity, GravityRequest}
import Gravity._
import monix.eval.Task
import scala.concurrent.duration._
import io.circe.parser.decode
import io.circe.generic.auto._

object RemoteSI {
  /**
   * A reply whose when differs from local time by this many milliseconds or more is rejected.
   */
  val MaxSlippage = 300000    // 5 minutes in milliseconds

  final case class Response(systemId: String, when: Long, valid: Boolean, signature: String)
}

class RemoteSI extends SubscriptionInterceptor with LoggingHelper2 {
  import RemoteSI._

  lazy val licenceKey = Elixir.get[ModuleControl].licenceKey
  lazy val config = Elixir.get[com.typesafe.config.Config]

  lazy val systemId = config.getString("ambience.systemId")
  lazy val redirectUrl = config.getString("ambience.subscriptions.redirect")
  lazy val validateUrl = config.getString("ambience.subscriptions.validate")
  lazy val testIntervalMs = config.getDuration("ambience.subscriptions.test-interval",
    MILLISECONDS)

  /**
   * Time of the last reply that passed both checks; starting at 0 forces a remote test on the
   * first html request.
   */
  private var lastTest: Long = 0

  def apply(inner: Handler): Handler = (request: GravityRequest) =>
    if (allowed(request)) inner(request)
    else Task.now(TempRedirectResponse(redirectUrl + "?" + licenceKey))

  val enabled: Boolean = true

  /**
   * Allow any request that is not for a html file, otherwise check if the subscription is valid.
   */
  def allowed(request: GravityRequest): Boolean = {
    if (request.path.segments.lastOption.exists(_.value.endsWith(".html"))) {
      log.info("test " + request.path)
      // With a 60000 ms interval and a pass at 50000, a request at 100000 skips the call, since
      // 50000 is not below 40000.
      if (lastTest < (System.currentTimeMillis() - testIntervalMs)) fullTest() else true
    }
    else true
  }

  /**
   * Request a status check from the remote subscription validation server. The response should be
   * signed so we verify the signature. The when field is also returned and checked against the
   * current time.
   */
  def fullTest(): Boolean = {
    log.info("Testing subscription for " + systemId)
    val body = post(validateUrl, Map("systemId" -> systemId, "licenceKey" -> licenceKey), Map.empty).bodyUtf8

    decode[Response](body) match {
      case Right(r) =>
        if (math.abs(r.when - System.currentTimeMillis()) < MaxSlippage) {
          // The signed text joins the fields with colons, for example "abc:5000:true".
          val test = r.systemId + ":" + r.when + ":" + r.valid
          if (DefaultModuleControl.verify(test, r.signature)) {
            // Only a reply that passes both checks updates lastTest, so any failure makes the next
            // html request test again.
            lastTest = System.currentTimeMillis()
            ModuleConfigLoader.log.info("RemoteSI Signature test passed, valid=" + r.valid)
            r.valid
          }
          else {
            ModuleConfigLoader.log.error("RemoteSI failed Signature test")
            false
          }
        }
        else {
          ModuleConfigLoader.log.error("RemoteSI failed MaxSlippage test")
          false
        }

      case Left(err) =>
        ModuleConfigLoader.log.error("RemoteSI failed: " + err)
        false
    }
  }
}
