/*
 * Numeric error codes for identity operations, in blocks: user and database errors from 6001,
 * password-policy failures from 6019, group errors from 6050, and a change failure at 6070.
 */
package ambience.usersettings

object IdentityModel {
  object ErrorCodes {
    val DatabaseError = 6001
    val CannotDeleteAllUsers = 6002
    val CannotDeleteUser = 6003
    val NoCurrentUser = 6004
    val PasswordBlank = 6005
    /**
     * The numbering skips 6006, and 6010 to 6018, so new codes must be checked against every
     * block.
     */
    val UserAlreadyExists = 6007
    val UserNameBlank = 6008
    val DisallowedCharactersInUserName = 6009

    val OldPasswordWrong = 6019
    val PasswordPolicyMinLength = 6020
    val PasswordPolicyMaxLength = 6021
    val PasswordPolicyDisallowedSymbol = 6022
    val PasswordPolicyNoDigit = 6023
    val PasswordPolicyNoUpperCase = 6024
    val PasswordPolicyNoLowerCase = 6025
    val PasswordPolicyNoSymbol = 6026
    val PasswordPolicySameAsName = 6027
    val PasswordPolicyAlreadyUsed = 6028
    val PasswordPolicyFailsRegEx = 6029

    val GroupNameBlank = 6050
    val CannotDeleteAllGroups = 6051
    val CannotDeleteGroup = 6052
    val GroupAlreadyExists = 6053
    val DisallowedCharactersInGroupName = 6054

    val ChangeException = 6070
  }
}
