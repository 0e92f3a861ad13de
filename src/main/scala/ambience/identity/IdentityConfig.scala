/*
 * Loads the identity password policy once, when the object is first accessed, from the
 * elixir.identity section of the system configuration obtained from Elixir. Each policy setting is
 * read eagerly in the constructor, so a missing or wrongly typed key throws at that first access
 * rather than later.
 */
package ambience.identity

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.arch.SystemConfig

import scala.jdk.CollectionConverters._
import scala.util.Try
import scala.util.matching.Regex

import com.typesafe.config.Config

object IdentityConfig extends LoggingHelper2 {
  val systemConfig = Elixir.get(classOf[SystemConfig])

  val identityConfig = systemConfig.config.getConfig("elixir.identity")

  val passwordPolicy = new PasswordPolicy(identityConfig.getConfig("password-policy"))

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
    /**
     * Patterns that fail to compile are logged and dropped, so one invalid regex shrinks the list
     * instead of failing the whole policy load.
     */
    val disallowedRegEx = policy.getStringList("disallowedRegex").asScala.toList.flatMap { re =>
      val ret = Try(new Regex(re)).toOption
      if (ret.isEmpty)
        log.warn("Invalid syntax in disallowedRegex: " + re)
      ret
    }
  }
}
