/*
 * Decides whether a licence held in a Typesafe config is genuine and unexpired, for the product as
 * a whole and for single modules. The companion object builds the signed text from every config
 * entry except licence-key and checks the Base64 licence-key against it with SHA256withDSA and an
 * embedded public key. The class caches that signature check lazily, then reads expiry values,
 * follows "$" references through lookup, and compares the dates with today. isValid, majorVersion
 * and isActive catch exceptions, print the message and return false or 0.
 */
package ambience.licencedeployer

import java.security.spec.X509EncodedKeySpec
import java.security.{KeyFactory, PublicKey, Signature}
import java.time.LocalDate
import java.util.Base64.{Decoder, Encoder}

import ambience.module.LicenceConfig
import com.alvator.arch.NamedLogger
import com.alvator.arch.info.RunMode
import com.typesafe.config.{Config, ConfigRenderOptions, ConfigValue}

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

class LicenceModuleControl(runMode: RunMode, licConfigWrapper: LicenceConfig) {

  val licConfig = licConfigWrapper.config

  // Pieces of "licence" and "expires", joined where the config keys are built
  val C = "li"
  val D = "cence"
  val E = "exp"
  val F = "ires"
  val M = 5

  val log: NamedLogger = new NamedLogger(s"${runMode.productName} $C$D")

  val base64Encoder: Encoder = java.util.Base64.getEncoder
  val base64Decoder: Decoder = java.util.Base64.getDecoder

  /**
   * Reads licence-key and checks it against the signed text. A missing key, malformed Base64 or an
   * unusable signature throws, and that ends as false here.
   */
  def isValid(): Boolean = try {

    val licenceKey   = licConfig.getString(s"$C$D-key")

    verify(LicenceModuleControl.signedText(licConfig), licenceKey)

  } catch {
    case ex: Exception =>
      println(ex.getMessage)
      false
  }

  /**
   * Returns 0 when the licence names a different product than the run mode, or when either entry
   * cannot be read.
   */
  def majorVersion(): Int = try {
    val product = licConfig.getString("product")
    if (product == runMode.productName) {
      licConfig.getInt("major-version")
    } else 0
  } catch {
    case ex: Exception =>
      println(ex.getMessage)
      0
  }

  // Neither the licence nor a module is active unless the licence carries the vendor's signature.
  private lazy val validSignature: Boolean = isValid()

  /**
   * The signature is checked first, so an unsigned licence never reaches the expiry check. The
   * top-level expiry value may be a "$" reference, which lookup resolves.
   */
  def isActive: Boolean = try {
    validSignature && isActive(runMode.productName, lookup(licConfig.getString(s"$E$F")))
  } catch {
    case ex: Exception =>
      println(ex.getMessage)
      false
  }

  /**
   * The order is signature, then the module's own entry, then the module default, then false. For
   * example, moduleKey "reports" first tries "module-expires.reports".
   */
  def isLicensed(moduleKey: String): Boolean = {

    val key = s"module-$E$F.$moduleKey"

    if (!validSignature) {
      false
    } else if (licConfig.hasPath(key)) {
      isActive(moduleKey, lookup(licConfig.getString(key)))
    } else if (licConfig.hasPath(s"module-$E$F.default")) {
      isActive(moduleKey, lookup(licConfig.getString(s"module-$E$F.default")))
    } else {
      false
    }
  }

  // A value starting with "$" refers to another path in the licence config
  def lookup(value: String): String =
    // If the referenced path is missing or not a string, the raw value is kept, "$" included.
    // isActive then fails to parse it as a date and treats it as unlicensed.
    if (value.startsWith("$")) Try(licConfig.getString(value.substring(1))).toOption.getOrElse(value) else value

  private def isActive(component: String, expiresMixed: String): Boolean = {

    // Lowercasing lets "Never" or "NEVER" match as well.
    val expires = expiresMixed.toLowerCase()

    if (expires == "never") {
      true
    } else if (expires == "not licensed" || expires == "not licenced") {
      false
    } else {

      val t = Try {
        // Only ISO dates such as "2030-01-31" parse. Any other text is logged and counts as
        // expired.
        LocalDate.parse(expires)
      }

      t match {
        case Success(expiryDate) =>
          log.info(s"$component $C$D $E$F: $expiryDate")
          val now = LocalDate.now
          // The check is inclusive, so a licence expiring today is still active.
          expiryDate.isAfter(now) || expiryDate.isEqual(now)
        case Failure(err) =>
          log.error("Date failure: " + expires + " " + err.getMessage)
          false
      }
    }
  }

  private def verify(txt: String, signed: String): Boolean = LicenceModuleControl.verify(txt, signed)

}

object LicenceModuleControl {

  private val base64Decoder: Decoder = java.util.Base64.getDecoder

  private val PublicKeyString =
    s"""MIIDQjCCAjUGByqGSM44BAEwggIoAoIBAQCPeTXZuarpv6vtiHrPSVG28y7FnjuvNxjo6sSWHz79NgbnQ1GpxBgzObgJ58KuHFObp0dbh
      |dARrbi0eYd1SYRpXKwOjxSzNggooi/6JxEKPWKpk0U0CaD+aWxGWPhL3SCBnDcJoBBXsZWtzQAjPbpUhLYpH51kjviDRIZ3l5zsBLQ0pq
      |wudemYXeI9sCkvwRGMn/qdgYHnM423krcw17njSVkvaAmYchU5Feo9a4tGU8YzRY+AOzKkwuDycpAlbk4/ijsIOKHEUOThjBopo33fXqF
      |D3ktm/wSQPtXPFiPhWNSHxgjpfyEc2B3KI8tuOAdl+CLjQr5ITAV2OTlgHNZnAh0AuvaWpoV499/e5/pnyXfHhe8ysjO65YDAvNVpXQKC
      |AQAWplxYIEhQcE51AqOXVwQNNNo6NHjBVNTkpcAtJC7gT5bmHkvQkEq9rI837rHgnzGC0jyQQ8tkL4gAQWDt+coJsyB2p5wypifyRz6Rh
      |5uixOdEvSCBVEy1W4AsNo0fqD7UielOD6BojjJCilx4xHjGjQUntxyaOrsLC+EsRGiWOefTznTbEBplqiuH9kxoJts+xy9LVZmDS7TtsC
      |98kOmkltOlXVNb6/xF1PYZ9j897buHOSXC8iTgdzEpbaiH7B5HSPh++1/et1SEMWsiMt7lU92vAhErDR8C2jCXMiT+J67ai51LKSLZuov
      |jntnhA6Y8UoELxoi34u1DFuHvF9veA4IBBQACggEAfwmWzIptuMgvp1LDjfv6UBOdlb4o22tYWy7VbYSdfM0XGAd9QToI4GlpmmWuJ5ys
      |nVVFNsrmntIn6DJ79klSGo23a0ZsGAPY18UmdNrCPDfcApd34qJDnM3j5yERwOXEJAUjk7BUN//AxhRymAQzb2HvEGyZYwyBsreaIDOBJ
      |lNymDDpqzD5KKT7vWBxkiEKkmJcJMKwA1xDeT6IAfs6WoXT4ZUaUANzsm4qX4nkPQc/zCEsuT2qxBf3wXxlE5xNz56O/kZ2GxxOruszlw
      |vXABGIIBJBWZwJY9VRhUyD1auDsTjep+UnwrWwrlciCQF9gZbLA8DM3G8W97ufU+nNTg==""".stripMargin.replace("\n", "")

  /**
   * The signed text: every leaf entry except licence-key, as "path:value" with the value rendered
   * concisely, sorted and joined by newlines.
   */
  def signedText(licConfig: Config): String =
    // Dropping licence-key keeps the signature from covering itself. Sorting makes the text
    // independent of entry order. Concise rendering keeps string quotes, so product = x yields
    // product:"x".
    licConfig.withoutPath("licence-key").entrySet().asScala.toList.map { kv =>
      kv.getKey + ":" + getValues(kv.getValue)
    }.sorted.mkString("\n")

  private def getValues(value: ConfigValue): String = value.render(ConfigRenderOptions.concise())

  /**
   * The key is decoded once, on first use, from an X.509 SubjectPublicKeyInfo encoding.
   */
  private lazy val PublicKey: PublicKey = KeyFactory
    .getInstance("DSA")
    .generatePublic(new X509EncodedKeySpec(base64Decoder.decode(PublicKeyString)))

  /** Checks a signature made with the vendor's key. */
  def verify(txt: String, signed: String): Boolean = verify(txt, signed, PublicKey)

  /** SHA256withDSA check of txt against a Base64 signature, with the given public key. */
  def verify(txt: String, signed: String, key: PublicKey): Boolean = {
    // A new Signature is made per call, so callers never share its update state.
    val rsa = Signature.getInstance("SHA256withDSA")
    rsa.initVerify(key)
    rsa.update(txt.getBytes("UTF-8"))
    rsa.verify(base64Decoder.decode(signed))
  }
}
