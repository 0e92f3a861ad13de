/*
 * Builds the string values a page template fills in for the current user and project. Most values
 * are plain fields such as the user id, email and avatar URL, and the roles and privileges are
 * given as quoted lists. One more entry holds every setting as indented JSON, serialized through
 * circe's automatic derivation. The case class at the end defines the shape of that JSON, so its
 * field names become the JSON keys.
 */
package ambience.module

import com.alvator.webserver.{Avatar, CodeLoader}
import com.alvator.webserver.I18N.Language
import io.circe.generic.auto._
import io.circe.syntax._
object ElxParameters {

  // Template values for the current user and project, including all parameters as a JSON blob
  def lookup(projectConfig: ProjectConfig, user: UserDB.User, avatar: Avatar, codeLoader: CodeLoader, language: Language): PartialFunction[String, String] =
    val tool = projectConfig.ToolName
    val subtext = projectConfig.ToolSubtext
    val websiteName = projectConfig.WebsiteName
    val websiteUrl = projectConfig.WebsiteURL
    val documentationName = projectConfig.DocumentationName
    val documentationUrl = projectConfig.DocumentationURL
    val avatarUrl = AvatarProxy.url(user.email)
    // Only enabled roles are kept, and both the "roles" entry and the JSON use this filtered set.
    val roleNames = user.roles.filter(_.enabled).map(_.name)

    val maintenanceMode = MaintenanceMode.isEnabled
    val maxNameLength   = projectConfig.MaxNameLength
    // The arguments are positional, so their order must match the case class fields exactly.
    val parameters      = ElxParameters(tool, subtext, user.id, user.name, user.email, roleNames, user.privileges,
                                        avatarUrl, websiteName, websiteUrl, documentationName, documentationUrl,
                                        projectConfig.WebURL, language.value, CalendarChoice.getCalendar(language),
                                        projectConfig.ProductionMode, maintenanceMode, maxNameLength)

    // The Map itself is the returned PartialFunction, so any key not listed here is undefined and
    // calling it directly throws.
    Map(
      "clientjs"       -> codeLoader.CodeName,
      "userid"         -> user.id,
      "username"       -> user.name,
      "email"          -> user.email,
      "roles"          -> roleNames.map(quote).mkString(","),
      "privileges"     -> user.privileges.map(quote).mkString(","),
      "avatar"         -> avatarUrl,
      "tool"           -> tool,
      "webPrefix"      -> projectConfig.WebURL,
      "elx-parameters" -> parameters.asJson.spaces2
    )

  /**
   * With roles admin and dev, the joined result is "admin","dev", in the set's iteration order.
   */
  private def quote(s: String): String =
    "\"" + s + "\""
}
final case class ElxParameters
(
  tool: String,
  subtext: String,
  userid: String,
  username: String,
  email: String,
  roles: Set[String],
  privileges: Set[String],
  avatar: String,
  websiteName: String,
  websiteURL: String,
  documentationName: String,
  documentationURL: String,
  webPrefix: String,
  i18nChoice: String,
  calendar: String,
  productionMode: Boolean,
  maintenanceMode: Boolean,
  maxNameLength: Int
)
