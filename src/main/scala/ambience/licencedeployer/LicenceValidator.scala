/*
 * Checks a licence given as config text. It returns Right with the unchanged text, or Left with a
 * message key explaining the failure.
 */
package ambience.licencedeployer

import ambience.module.LicenceConfig
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.arch.info.RunMode
import com.typesafe.config.{Config, ConfigFactory}

import scala.util.Try

object LicenceValidator extends LoggingHelper2 {

  case class LC(config: Config) extends LicenceConfig

  lazy val runMode: RunMode = Elixir.get[RunMode]

  /**
   * A licence is accepted only if its major-version is at least 5, its signature verifies and its
   * expiry has not passed. A valid but expired licence gives Expired, and any other failure gives
   * Invalid. Exceptions, mostly config that will not parse, give InvalidFile.
   */
  def verify(licence: String): Either[String, String] =
    try {

      val lc = LC(ConfigFactory.parseString(licence))

      if (lc.config.hasPath("licence-key")) {

        val mc = new LicenceModuleControl(runMode, lc)

        (
          Try {
            // A missing or non-integer version becomes -1, so it fails the check.
            lc.config.getInt("major-version")
          }.toOption.getOrElse(-1) >= 5,
          mc.isValid(),
          mc.isActive
        ) match {
          case (true, true, true)  => Right(licence)
          case (true, true, false) => Left("Licence.Error.Expired")
          case _                   => Left("Licence.Error.Invalid")
        }

      } else {
        log.error("Licence has no valid licence-key.")
        Left("Licence.Error.Invalid")
      }
    } catch {
      case ex: Exception =>
        log.error(s"Invalid Licence! error:${ex.getMessage}", ex)
        Left("Licence.Error.InvalidFile")
    }

}
