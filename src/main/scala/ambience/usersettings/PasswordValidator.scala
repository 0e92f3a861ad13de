package ambience.usersettings

import ambience.usersettings.IdentityModel.ErrorCodes._
import com.alvator.identity.{HashedString, UserManagement}

/** Checks a new password against the `elixir.identity.password-policy` rules. */
object PasswordValidator {

  /** The user's name and the hashes of the passwords used before, newest first. */
  final case class UserInfo(name: String, oldHashes: List[HashedString])

  /** The first broken rule's error code, else the hash of the new password. */
  def check(user: Option[UserInfo], name: String, password: String): Either[Int, HashedString] = {
    val policy = IdentityConfig.passwordPolicy
    import policy._
    val failed = List(
      PasswordBlank                  -> password.trim.isEmpty,
      PasswordPolicyMinLength        -> (password.length < minLength),
      PasswordPolicyMaxLength        -> (password.length > maxLength),
      PasswordPolicySameAsName       -> (notSameAsLogon && password.equalsIgnoreCase(name)),
      PasswordPolicyNoDigit          -> (mustHaveDigit && !password.exists(_.isDigit)),
      PasswordPolicyNoUpperCase      -> (mustHaveUpperCase && !password.exists(_.isUpper)),
      PasswordPolicyNoLowerCase      -> (mustHaveLowerCase && !password.exists(_.isLower)),
      PasswordPolicyNoSymbol         -> (mustHaveSymbolSet.nonEmpty && !password.exists(mustHaveSymbolSet.contains(_))),
      PasswordPolicyDisallowedSymbol -> password.exists(mustNotHaveSymbolSet.contains(_)),
      PasswordPolicyFailsRegEx       -> disallowedRegex.exists(_.findFirstIn(password).isDefined),
      PasswordPolicyAlreadyUsed      -> user.exists(_.oldHashes.take(differentPasswordCount)
                                          .exists(h => UserManagement.validate(name, password, h)))
    ).collectFirst { case (code, true) => code }
    failed.toLeft(UserManagement.encrypt("", password))
  }
}
