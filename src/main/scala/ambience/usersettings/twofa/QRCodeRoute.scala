package ambience
package usersettings
package twofa

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import ambience.gravity.GravityHelper._
import com.alvator.arch._
import com.alvator.gravity.Gravity._
import com.alvator.gravity._
import com.alvator.webserver.I18N
import com.google.zxing._
import com.google.zxing.qrcode.decoder._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval._

import ambience.module.UserDB.User

/**
  * Entry point for QR Code generation route
  */
object QRCodeRoute extends LoggingHelper2 {

  /**
    * Create gravity routes to handle QR code generation for a specific user.
    *
    * @param user user
    * @return gravity routes
    */
  def routes(user: User): List[GravityRoute] = List(
    GravityRoute.path("qrcode", qrCode(user)),
    GravityRoute.path("totp-config", totpConfig(user)),
    GravityRoute.pathOnly(POST, "totp-disable", totpDisable(user)),
    GravityRoute.pathOnly(POST, "totp-prepare", totpPrepare(user)),
    GravityRoute.pathOnly(POST, "totp-complete", totpComplete(user))
  )

  /**
    * Handler for image generation request. The parameter to the request is a URL
    * in the "code" field that will be encoded as QR code.
    *
    * @param user user
    * @return QR code image
    */
  def qrCode(user: User): Handler =
    parameter("code") {
      code => request =>
        val headers = Headers(Header.ContentType("image/png"))
        // Encoding and PNG writing run inside the Task, so they happen only when the response Task
        // is run.
        Task {
          val bytes = DataBytes(buildCode(code))
          GravityResponse(headers = headers, body = bytes)
        }
    }

  /**
    * Handler for retrieving TOTP configuration for user. The result will be a JSON
    * object encoding with field "enabled".
    *
    * @param user user
    * @return JSON object
    */
  def totpConfig(user: User): Handler =
    // "enabled" is true whenever a stored secret exists for the user, regardless of its contents.
    request => SecretHandler.load(user).map(opt => GravityResponse.json(TOTPConfig(opt.isDefined).asJson))

  /**
    * Handler to disable TOTP support for user
    *
    * @param user user
    * @return disabled
    */
  def totpDisable(user: User): Handler =
    parameter("code") {
      code => request =>
        log.info(s"Disable 2FA ${user.name} code=$code")

        SecretHandler.disable(user, code).map(GravityResponse.text(_))
    }

  /**
    * Handler to construct the HTML for starting the TOTP process. The response will
    * contain a QR code, a manual entry code, and a form entry for the 6-digit code.
    *
    * @param user user
    * @return HTML snippet
    */
  def totpPrepare(user: User): Handler =
    request => {
      // The Accept-Language header picks which resource bundle the setup snippet is rendered from.
      val language = I18N.getAcceptLanguage(request)
      QRSetup(user, language).map(GravityResponse.text(_))
    }

  /**
    * Handler to complete the TOTP process. The form is expected to contain the 6-digit
    * code as well as the code for secret generation.
    *
    * @param user user
    * @return result
    */
  def totpComplete(user: User): Handler =
    formItems("code", "verification") {
      (code, verification) => request =>
        log.info(s"totp-complete for ${user.name} with verification $verification")
        // Spaces are stripped so a verification code typed in groups, such as "123 456", is
        // checked as "123456".
        SecretHandler.install(user, TOTPSecret(code), verification.replace(" ", "")).map(GravityResponse.text(_))
    }

  /**
   * Both values carry full alpha because the image is TYPE_INT_ARGB; with zero alpha, modules
   * would render transparent.
   */
  private val WHITE                         = 0xFFFFFFFF.toInt
  private val BLACK                         = 0xFF000000.toInt

  /**
    * Build QR code from string. A byte array in PNG format is returned.
    *
    * @param qrCodeData string to encode
    * @param width      image width
    * @param height     image height
    * @return byte array in PNG format
    */
  def buildCode(qrCodeData: String, width: Int = 200, height: Int = 200): Array[Byte] = {
    import scala.jdk.CollectionConverters._

    // Level L is the lowest error correction, which gives the fewest modules for a given payload
    // and so larger modules at 200x200.
    val hintMap = Map(EncodeHintType.ERROR_CORRECTION -> ErrorCorrectionLevel.L)
    val matrix = new MultiFormatWriter()
      .encode(new String(qrCodeData.getBytes("UTF-8"), "UTF-8"), BarcodeFormat.QR_CODE, width, height, hintMap.asJava)
    val image  = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    val mxHeight = matrix.getHeight
    val mxWidth  = matrix.getWidth
    // The loop runs over the matrix size, not the image size; a matrix larger than width or height
    // would make setRGB throw ArrayIndexOutOfBoundsException.
    for {
      y <- 0 until mxHeight
      x <- 0 until mxWidth
    } {
      val isBlack = matrix.get(x, y)
      val color   = if (isBlack) BLACK else WHITE
      image.setRGB(x, y, color)
    }
    val baos    = new ByteArrayOutputStream()
    ImageIO.write(image, "PNG", baos)
    baos.toByteArray
  }
}
