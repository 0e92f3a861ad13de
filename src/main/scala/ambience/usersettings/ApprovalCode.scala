package ambience.usersettings

import java.security.SecureRandom

/** The code mailed to a user to approve an email or password change; it is the key of the pending change. */
final case class ApprovalCode(value: String)

object ApprovalCode {
  private val random = new SecureRandom

  /** Six random digits. */
  def generate(): ApprovalCode = ApprovalCode(f"${random.nextInt(1000000)}%06d")
}
