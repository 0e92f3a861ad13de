/*
 * Sends a mail with an HTML body, a cc recipient and a CSV attachment through ElxMail to a
 * GreenMail SMTP server on a free local port. It checks the subject, sender and both MIME parts
 * that arrive. It then sends again after the server has stopped and expects an error back.
 */
package com.alvator.mail

import com.alvator.arch.LogMessage
import com.alvator.mail.MailAPI.{Attachment, Mail}
import com.icegreen.greenmail.util.{GreenMail, ServerSetup}
import com.typesafe.config.ConfigFactory
import jakarta.mail.internet.MimeMultipart
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.charset.StandardCharsets.UTF_8

class ElxMailTest {

  @Test def deliversWithAttachmentAndReportsAnUnreachableServer(): Unit = {
    val greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
    greenMail.start()
    val port   = greenMail.getSmtp.getPort
    val config = ConfigFactory.parseString(s"elixir.mail { host = 127.0.0.1, port = $port, from = \"portal@example.com\" }")
    val sender = new ElxMail(config)
    val mail   = Mail(List("ann@example.com"), cc = List("bob@example.com"), subject = "Report ü",
      body = "<p>Attached</p>", attachmentList = List(Attachment("/reports/sales.csv", "a;b\n1;2".getBytes(UTF_8), "text/csv; charset=utf-8")))
    try {
      // LogMessage.None is how send reports success.
      assertEquals(LogMessage.None, sender.send(mail))
      // Two messages are expected, one for the to recipient and one for the cc, within 5 seconds.
      assertTrue(greenMail.waitForIncomingEmail(5000, 2))
      val received = greenMail.getReceivedMessagesForDomain("example.com").head
      assertEquals("Report ü", received.getSubject)
      assertEquals("portal@example.com", received.getFrom.head.toString)
      val parts = received.getContent.asInstanceOf[MimeMultipart]
      assertTrue(parts.getBodyPart(0).isMimeType("text/html"))
      // The attachment keeps only the last segment of its path as its file name.
      assertEquals("sales.csv", parts.getBodyPart(1).getFileName)
      assertEquals("a;b\n1;2", new String(parts.getBodyPart(1).getInputStream.readAllBytes, UTF_8))
    } finally greenMail.stop()

    // The server is down now, so send must return a LogMessage other than None.
    assertNotEquals(LogMessage.None, sender.send(mail))
  }
}
