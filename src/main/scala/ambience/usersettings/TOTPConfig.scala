/*
 * Carries one flag saying whether TOTP is enabled for a user.
 */
package ambience.usersettings

case class TOTPConfig(enabled: Boolean)
