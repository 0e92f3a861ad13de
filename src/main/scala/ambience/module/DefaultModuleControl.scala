package ambience.module

import ambience.licencedeployer.LicenceModuleControl
import com.alvator.arch.info.RunMode

import scala.util.Try

/**
 * The ModuleControl the launchers register: LicenceModuleControl's checks (the vendor's embedded public key) over the
 * deployed licence, plus its licensee and key, and the edition, which follows the run mode rather than the licence.
 */
class DefaultModuleControl(runMode: RunMode, licenceConfig: LicenceConfig)
    extends LicenceModuleControl(runMode, licenceConfig) with ModuleControl {

  def licensee: String = Try(licConfig.getString("licensee")).getOrElse("")

  def licenceKey: String = Try(licConfig.getString("licence-key")).getOrElse("")

  def isAmbience: Boolean = runMode.isInstanceOf[AmbienceRunMode]

  def isRepertoire(): Boolean = runMode.isInstanceOf[CodexRunMode]
}

object DefaultModuleControl {

  /** True when signature (Base64) is the vendor's signature of text; false for anything else, malformed included. */
  def verify(text: String, signature: String): Boolean =
    Try(LicenceModuleControl.verify(text, signature)).getOrElse(false)
}
