/*
 * Command-line check of the mail settings: sends one test mail to the address in the first
 * argument and prints whether it went out.
 */
package ambience.mail

import ambience.module.ConfigLoader
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.mail.ElxMail
import com.alvator.mail.MailAPI.Mail
import com.typesafe.config.Config

import scala.util.Try

/** Sends a test mail to the address given, through the mail server of the settings `elixir.mail`. */
object SendTestMail extends LoggingHelper2 {

  /**
   * A missing or blank argument only prints the usage line.
   */
  def main(args: Array[String]): Unit = args.headOption.map(_.trim).filter(_.nonEmpty) match {
    case None     => System.err.println("Usage: send-test-email <to@example.com>")
    case Some(to) =>
      // Uses the registered Config when there is one, else ConfigLoader's; LogMessage.None means
      // the mail was sent.
      send(Try(Elixir.get[Config]).getOrElse(ConfigLoader.config), to) match {
        case LogMessage.None => println(s"Test mail sent to $to")
        case failed          => System.err.println(failed.msg)
      }
  }

  def send(config: Config, to: String): LogMessage = {
    // The host only appears in the body text, as "?" when unreadable; sending uses the whole
    // config.
    val server = Try(config.getString("elixir.mail.host")).getOrElse("?")
    new ElxMail(config).send(Mail(List(to), subject = "Test mail",
      body = s"This mail tests the mail settings (elixir.mail): it was sent through $server."))
  }
}
