/*
 * Holds identity data: a set of characters disallowed in user names, a sealed success-or-failure
 * result for password resets, and a user record.
 */
package ambience
package identity

object IdentityModel {
  val DisallowedUserNameCharacters: String = "/\\|\t\n?*#:;!$%^&()+~`'\"<>,=[]{}"

  /**
   * Sealed, so pattern matches over the two cases below get exhaustiveness checks.
   */
  sealed trait ResetUserPasswordResponse
  final case class ResetUserPasswordOk(username: String, email: String, newPassword: String) extends ResetUserPasswordResponse
  final case class ResetUserPasswordFailed(username: String, reason: String) extends ResetUserPasswordResponse

  /**
   * lastPasswordChange has no default, so callers that skip changePassword or email must pass it
   * by name.
   */
  final case class User(id: String,  name: String,  enabled: Boolean, changePassword: Boolean = false, email: String = "", lastPasswordChange: Long) {
    override def toString: String = {
      s"""User($id,$name,$enabled,$changePassword,$email,$lastPasswordChange)"""
    }
  }
}
