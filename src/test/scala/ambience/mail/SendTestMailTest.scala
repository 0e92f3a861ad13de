package ambience.mail

import com.alvator.arch.Elixir
import com.icegreen.greenmail.util.{GreenMail, ServerSetup}
import com.typesafe.config.{Config, ConfigFactory}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class SendTestMailTest {

  @Test def sendsTheTestMailThroughTheConfiguredServer(): Unit = {
    val greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
    greenMail.start()
    try {
      Elixir.registerInstance[Config](ConfigFactory.parseString(
        s"elixir.mail { host = 127.0.0.1, port = ${greenMail.getSmtp.getPort}, from = \"portal@example.com\" }"))
      SendTestMail.main(Array("ann@example.com"))
      assertTrue(greenMail.waitForIncomingEmail(5000, 1))
      val received = greenMail.getReceivedMessages.head
      assertEquals("ann@example.com", received.getAllRecipients.head.toString)
      assertEquals("portal@example.com", received.getFrom.head.toString)
      assertEquals("Test mail", received.getSubject)
    } finally greenMail.stop()
  }
}
