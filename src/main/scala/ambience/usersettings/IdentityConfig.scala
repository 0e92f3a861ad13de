/*
 * Reads the elixir.identity section of the system configuration once, when the object is first
 * used. It turns that section's password-policy block into a PasswordPolicy whose fields are all
 * read from config at construction.
 */
package ambience.usersettings

import com.alvator.arch.{Elixir, LoggingHelper2, SystemConfig}
import com.typesafe.config.Config

import scala.jdk.CollectionConverters._
import scala.util.Try
import scala.util.matching.Regex

object IdentityConfig extends LoggingHelper2 {
  val systemConfig: SystemConfig = Elixir.get(classOf[SystemConfig])
  val identityConfig: Config = systemConfig.config.getConfig("elixir.identity")

  /**
   * Every key is required. A missing key or a value of the wrong type makes getInt, getBoolean or
   * getString throw, so creating the object fails.
   */
  class PasswordPolicy(policy: Config) {

    val minLength = policy.getInt("minLength")
    val maxLength = policy.getInt("maxLength")
    val notSameAsLogon = policy.getBoolean("notSameAsLogon")
    val maxPasswordExpiresDays = policy.getInt("maxPasswordExpiresDays")
    val differentPasswordCount = policy.getInt("differentPasswordCount")
    val mustHaveDigit = policy.getBoolean("mustHaveDigit")
    val mustHaveUpperCase = policy.getBoolean("mustHaveUpperCase")
    val mustHaveLowerCase = policy.getBoolean("mustHaveLowerCase")
    val mustHaveSymbolSet = policy.getString("mustHaveSymbolSet")
    val mustNotHaveSymbolSet = policy.getString("mustNotHaveSymbolSet")
    val retryAttemptLockoutCount = policy.getInt("retryAttemptLockoutCount")

    // invalid patterns are logged and skipped
    val disallowedRegex = policy.getStringList("disallowedRegex").asScala.toList flatMap { re =>
      val ret = Try(new Regex(re)).toOption
      if (ret.isEmpty) log.warn(s"Invalid syntax in disallowedRegex: $re")
      ret
    }
  }

  /**
   * This val comes after systemConfig and identityConfig, so both are already set when it runs.
   */
  val passwordPolicy: PasswordPolicy = new PasswordPolicy(identityConfig.getConfig("password-policy"))
}
