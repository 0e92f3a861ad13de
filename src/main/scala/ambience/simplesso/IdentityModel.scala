/*
 * Immutable login-domain types: a sealed set of login failure reasons, plus user, client and
 * login-request records, with a toString on the request that keeps the password out of its output.
 */
package ambience
package simplesso

object IdentityModel {
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; Long keeps day-count products from overflowing
	 * Int.
	 */
	val MillisPerDay = 86400000L

	/**
	 * Being sealed, pattern matches on these errors can be checked for exhaustiveness.
	 */
	sealed trait LoginError
	object LoginError {
		object InvalidUser extends LoginError { override def toString = "InvalidUser" }
		object InvalidPassword extends LoginError { override def toString = "InvalidPassword" }
		object InvalidTOTP extends LoginError { override def toString = "InvalidTOTP" }
		object TooManyFailedLogins extends LoginError { override def toString = "TooManyFailedLogins" }
		object UserLimitReached extends LoginError { override def toString = "UserLimitReached" }
		object AccountDisabled extends LoginError { override def toString = "AccountDisabled" }
		object AccountInUse extends LoginError { override def toString = "AccountInUse" }
		object InvalidClient extends LoginError { override def toString = "InvalidClient" }
	}

	//NB! Should not be exposed, not even to authenticated users, unless via a proper client!
	final case class User(id: String, name: String, enabled: Boolean, changePassword: Boolean = false, email: String = "", lastPasswordChange: Long) {
		override def toString = s"User($id,$name,$enabled,$changePassword,$email,$lastPasswordChange)"
	}
	final case class Client(clientId: String, clientSecret: String, redirectUri: String, clientName: String, enabled: Boolean)
	final case class LoginRequest(username: String, password: String, totp: String, client: Option[String], tool: Option[String]) {
		/**
		 * Prints "<masked>" instead of the password and leaves out totp.
		 */
		override def toString = s"LoginRequest($username,<masked>,$client,$tool)"
	}
}
