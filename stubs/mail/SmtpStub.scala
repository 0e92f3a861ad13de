// Stands in for the site's SMTP mail server (the one ElxMail reaches through the elixir.mail settings):
// GreenMail's SMTP server on 127.0.0.1, keeping received mail in memory and printing a line for each; with a second
// port, also its IMAP server (the mailbox of the ETL IMAP steps), each recipient's login and password its address.
package stubs.mail

import ch.qos.logback.classic.{Level, Logger}
import com.icegreen.greenmail.util.{GreenMail, ServerSetup}
import org.slf4j.LoggerFactory

/** Runs until stopped. Argument: the port (default 3025); point elixir.mail.host/port at it. */
object SmtpStub {

  def main(args: Array[String]): Unit = {
    val port      = args.headOption.map(_.toInt).getOrElse(3025)
    LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).asInstanceOf[Logger].setLevel(Level.INFO)
    val imap      = args.lift(1).map(p => new ServerSetup(p.toInt, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)).toArray
    val greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP) +: imap)
    greenMail.start()
    sys.addShutdownHook(greenMail.stop())
    println(s"SMTP stand-in listening on 127.0.0.1:$port${args.lift(1).fold("")(p => s", IMAP on $p")}")
    var seen = 0
    while (true) {
      Thread.sleep(500)
      val received = greenMail.getReceivedMessages
      received.drop(seen).foreach { m =>
        println(s"Received '${m.getSubject}' for ${Option(m.getAllRecipients).fold("")(_.mkString(","))}")
      }
      seen = received.length
    }
  }
}
