/*
 * Reads the "user-settings" config block and loads six enable-panel booleans. It then builds a
 * lookup whose "panels" entry is a compact JSON array string of the enabled panel names, sorted,
 * and logs it at construction. A missing block or key makes Typesafe Config throw while the class
 * is constructed.
 */
package ambience.usersettings

import io.circe._

import com.alvator.arch._
import com.typesafe.config.Config

class UserSettingsConfig(ambienceConfig: Config) extends LoggingHelper2 {
  val pc = ambienceConfig.getConfig("user-settings")

  val enableEmail        = pc.getBoolean("enable-panel.email")
  val enableLanding      = pc.getBoolean("enable-panel.landing")
  val enableNotifications= pc.getBoolean("enable-panel.notifications")
  val enablePassword     = pc.getBoolean("enable-panel.password")
  val enableTotp         = pc.getBoolean("enable-panel.totp")
  val enableSessions     = pc.getBoolean("enable-panel.sessions")

  /**
   * For example, if only totp and email are true, lookup("panels") becomes ["email","totp"]; with
   * none enabled it is [].
   */
  val enabledMap         = Map(
    "email"         -> enableEmail,
    "landing"       -> enableLanding,
    "notifications" -> enableNotifications,
    "password"      -> enablePassword,
    "sessions"      -> enableSessions,
    "totp"          -> enableTotp
  )

  // JSON array of the enabled panel names, sorted
  val lookup = Map(
    "panels" -> Json.fromValues(enabledMap.filter(_._2).keySet.toList.sorted.map(Json.fromString)).noSpaces
  )

  log.info(s"$lookup")
}
