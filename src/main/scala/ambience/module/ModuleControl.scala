package ambience.module

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.security.spec.PKCS8EncodedKeySpec
import java.security.{KeyFactory, PrivateKey, Signature}
import java.util.Base64

import ambience.licencedeployer.LicenceModuleControl
import com.typesafe.config.{ConfigFactory, ConfigParseOptions, ConfigRenderOptions, ConfigValueFactory}

import scala.util.Try

object ModuleControlMain {
  def main(args: Array[String]): Unit = {
    // Exactly two arguments, an input and an output config file, are required.
    if (args.length != 2) {
      println("Usage: ModuleControlMain in.conf out.conf")
      System.exit(-1)
    } else {
      ModuleControl.sign(new File(args(0)), new File(args(1)))
    }
  }
}

/**
 * The licence manager: what the deployed licence allows, and which edition runs. DefaultModuleControl answers from
 * the licence signed with the vendor's key; with no such licence nothing is valid, active or licensed.
 */
trait ModuleControl {
  def isValid(): Boolean
  def isActive: Boolean
  def licensee: String
  def isLicensed(moduleKey: String): Boolean
  def licenceKey: String
  def isAmbience: Boolean
  def isRepertoire(): Boolean
}

object ModuleControl {

  /** The setting (or system property) naming the file of the vendor's DSA private key (PKCS#8, PEM or DER). */
  val PrivateKeySetting = "ambience.module-control.private-key-file"

  /**
   * Writes `in` to `out` with its `licence-key`: the SHA256withDSA signature, in Base64, over the other entries
   * (LicenceModuleControl.signedText). The private key is read from the file PrivateKeySetting names.
   */
  def sign(in: File, out: File): Unit = {
    val keyFile = sys.props.get(PrivateKeySetting)
      .orElse(Try(ConfigFactory.load().getString(PrivateKeySetting)).toOption)
      .getOrElse(throw new IllegalStateException(s"No signing key: set $PrivateKeySetting to the private key file"))
    val config = ConfigFactory.parseFile(in, ConfigParseOptions.defaults.setAllowMissing(false)).withoutPath("licence-key")

    val signer = Signature.getInstance("SHA256withDSA")
    signer.initSign(privateKey(new File(keyFile)))
    signer.update(LicenceModuleControl.signedText(config).getBytes(UTF_8))
    val signature = Base64.getEncoder.encodeToString(signer.sign())

    val signed = config.withValue("licence-key", ConfigValueFactory.fromAnyRef(signature))
    val text = signed.root.render(ConfigRenderOptions.defaults.setOriginComments(false).setJson(false))
    Files.write(out.toPath, text.getBytes(UTF_8))
  }

  private def privateKey(file: File): PrivateKey = {
    val bytes = Files.readAllBytes(file.toPath)
    val text = new String(bytes, "US-ASCII")
    val der =
      if (text.startsWith("-----BEGIN"))
        Base64.getMimeDecoder.decode(text.linesIterator.filterNot(_.startsWith("-----")).mkString)
      else bytes
    KeyFactory.getInstance("DSA").generatePrivate(new PKCS8EncodedKeySpec(der))
  }
}
