/*
 * ElxMail turns a MailAPI.Mail into a MIME message and hands it to an SMTP transport, reporting
 * the outcome as a LogMessage instead of throwing. send reads Settings from the config, builds a
 * Session from Settings.properties and lets build assemble the message. It then connects, sends to
 * every recipient and closes the transport. The ssl flag picks both the property prefix and the
 * transport protocol, so the two must change together.
 */
package com.alvator.mail

import com.alvator.arch.{Crypt, LogMessage, LoggingHelper2}
import com.alvator.mail.MailAPI.{Attachment, Mail}
import com.typesafe.config.Config
import jakarta.activation.DataHandler
import jakarta.mail.internet.{InternetAddress, MimeBodyPart, MimeMessage, MimeMultipart}
import jakarta.mail.util.ByteArrayDataSource
import jakarta.mail.{Message, Part, Session}

import java.util.{Date, Properties}
import scala.util.{Failure, Success, Try}

/**
 * Sends mail through the SMTP server named by the settings under `elixir.mail`:
 * host, port (25), from, user and password (both optional: login only when user is set),
 * starttls (false), ssl (false). The settings are read at each send, so a missing one fails the send only.
 */
class ElxMail(config: Config) extends MailSender with LoggingHelper2 {

  import ElxMail.*

  /**
   * Every failure inside the Try becomes the returned LogMessage, from reading the config to
   * sending, so the caller never sees an exception.
   */
  def send(mail: Mail): LogMessage =
    Try {
      val settings = Settings(config.getConfig("elixir.mail"))
      val session  = Session.getInstance(settings.properties)
      val message  = build(session, settings.from, mail)
      // "smtps" must match the "mail.smtps" prefix chosen in Settings.properties, or the host,
      // auth and timeout properties would not be picked up.
      val transport = session.getTransport(if (settings.ssl) "smtps" else "smtp")
      try {
        // User and password are passed as null when absent, which matches the auth property being
        // false in that case.
        transport.connect(settings.host, settings.port, settings.user.orNull, settings.password.orNull)
        // The recipients come from the message itself, with TO, CC and BCC taken together.
        transport.sendMessage(message, message.getAllRecipients)
      } finally transport.close()
    } match {
      case Success(_) =>
        log.info(s"Mail '${mail.subject}' sent to ${(mail.to ++ mail.cc ++ mail.bcc).mkString(",")}")
        LogMessage.None
      case Failure(ex) =>
        // The failure text names only the To addresses, while the success log lists To, Cc and
        // Bcc.
        LogMessage.ErrorEx(s"Unable to send mail '${mail.subject}' to ${mail.to.mkString(",")}: $ex", ex)
    }
}

object ElxMail {

  /**
   * The value is in milliseconds and kept as a string because Properties values are read as text.
   * It is used for the connection, read and write timeouts.
   */
  private val Timeout = "30000"

  final case class Settings(host: String, port: Int, from: String, user: Option[String], password: Option[String],
                            starttls: Boolean, ssl: Boolean) {
    def properties: Properties = {
      val p      = new Properties
      // With ssl=true the keys read like mail.smtps.host, and otherwise like mail.smtp.host.
      val prefix = if (ssl) "mail.smtps" else "mail.smtp"
      p.put(s"$prefix.host", host)
      p.put(s"$prefix.port", port.toString)
      // Auth is on exactly when a user is set, so a password without a user does not turn it on.
      p.put(s"$prefix.auth", user.isDefined.toString)
      p.put(s"$prefix.starttls.enable", starttls.toString)
      // With starttls=true the upgrade is also required, so a server that cannot upgrade fails the
      // send rather than falling back to plain text.
      p.put(s"$prefix.starttls.required", starttls.toString)
      p.put(s"$prefix.connectiontimeout", Timeout)
      p.put(s"$prefix.timeout", Timeout)
      p.put(s"$prefix.writetimeout", Timeout)
      p
    }
  }

  object Settings {
    def apply(c: Config): Settings = {
      // A key that is present but empty counts as absent, so user = "" gives None and no login.
      def opt(key: String): Option[String] = if (c.hasPath(key)) Some(c.getString(key)).filter(_.nonEmpty) else None
      // A missing flag is false. A present non-boolean value throws, and send turns that into an
      // error result.
      def flag(key: String): Boolean = c.hasPath(key) && c.getBoolean(key)
      Settings(
        host = c.getString("host"),
        port = if (c.hasPath("port")) c.getInt("port") else 25,
        from = c.getString("from"),
        user = opt("user"),
        password = opt("password").map(Crypt.encPrefixDecrypt),
        starttls = flag("starttls"),
        ssl = flag("ssl"))
    }
  }

  /** A body that starts with a tag is sent as HTML, any other as plain text; attachments make it multipart. */
  def build(session: Session, from: String, mail: Mail): MimeMessage = {
    val message = new MimeMessage(session)
    message.setFrom(new InternetAddress(from))
    message.setRecipients(Message.RecipientType.TO, addresses(mail.to))
    message.setRecipients(Message.RecipientType.CC, addresses(mail.cc))
    message.setRecipients(Message.RecipientType.BCC, addresses(mail.bcc))
    message.setSubject(mail.subject, "UTF-8")
    message.setSentDate(new Date)
    // The body is trimmed only for this test: "  <p>Hi</p>" goes as text/html, while "Hi <b>" goes
    // as text/plain.
    val subtype = if (mail.body.trim.startsWith("<")) "html" else "plain"
    if (mail.attachmentList.isEmpty) message.setText(mail.body, "UTF-8", subtype)
    else {
      // The body becomes the first part, and the attachments follow in list order.
      val multipart = new MimeMultipart("mixed")
      val text      = new MimeBodyPart
      text.setText(mail.body, "UTF-8", subtype)
      multipart.addBodyPart(text)
      mail.attachmentList.foreach(a => multipart.addBodyPart(attachmentPart(a)))
      message.setContent(multipart)
    }
    // This writes the headers, content types included, before the message is handed to the
    // transport.
    message.saveChanges()
    message
  }

  private def attachmentPart(a: Attachment): MimeBodyPart = {
    val part = new MimeBodyPart
    part.setDataHandler(new DataHandler(new ByteArrayDataSource(a.bytes, a.mimeType)))
    // "reports/x/a.pdf" gives "a.pdf" and "a/" gives "a", but a name made only of slashes, such as
    // "/", is kept whole.
    part.setFileName(a.name.split('/').filter(_.nonEmpty).lastOption.getOrElse(a.name))
    part.setDisposition(Part.ATTACHMENT)
    // base64 keeps the file's bytes as they are (text parts would otherwise get CRLF line ends)
    part.setHeader("Content-Transfer-Encoding", "base64")
    part
  }

  /**
   * Each string is parsed by InternetAddress, so an invalid one throws out of build and send
   * reports it as an error. An empty list gives an empty array.
   */
  private def addresses(list: List[String]): Array[jakarta.mail.Address] =
    list.map(a => new InternetAddress(a): jakarta.mail.Address).toArray
}
