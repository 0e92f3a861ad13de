/*
 * Builds the subject and body templates for address-change and password-change emails from strings
 * in the Config held by Elixir, with keys under Root.
 */
package ambience.usersettings

import com.alvator.arch.Elixir
import com.alvator.arch.param.Template
import com.typesafe.config.Config

object EmailTemplates {

  val Root = "ambience.user-settings.email"

  final case class EmailTemplate(subjectTemplate: Template, bodyTemplate: Template)

  /**
   * This is lazy, so the config is read on first access. A missing key throws at that point, and
   * the next access tries again.
   */
  lazy val ChangeEmailTemplate: EmailTemplate = {
    val config = Elixir.get[Config]
    val subject = Template(config.getString(s"${Root}.address-change.subject"))
    val body = Template(config.getString(s"${Root}.address-change.body"))
    EmailTemplate(subject, body)
  }

  lazy val ChangePasswordTemplate: EmailTemplate = {
    val config = Elixir.get[Config]
    val subject = Template(config.getString(s"${Root}.password-change.subject"))
    val body = Template(config.getString(s"${Root}.password-change.body"))
    EmailTemplate(subject, body)
  }
}
