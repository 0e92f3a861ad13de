/*
 * Builds email templates from Typesafe Config keys under Root, which is fetched through Elixir.
 */
package ambience.simplesso.server

import com.alvator.arch.Elixir
import com.alvator.arch.param.Template
import com.typesafe.config.Config

object EmailTemplates {
  final case class EmailTemplate(subjectTemplate: Template, bodyTemplate: Template)

  /**
   * Lazy, so config is read on first use, after Root is set; non-lazy it would read Root while
   * still null. A missing key makes getString throw.
   */
  lazy val ChangePasswordTemplate: EmailTemplate = {
    val config = Elixir.get[Config]
    val subject = Template(config.getString(Root + ".password-reset.subject"))
    val body = Template(config.getString(Root + ".password-reset.body"))
    EmailTemplate(subject, body)
  }

  val Root = "elixir.sso.server.email"
}
