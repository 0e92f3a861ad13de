/*
 * Starts a GreenMail server with SMTP and IMAP on ports the OS chooses and a mailbox for ann, then
 * points the test server's mail settings at its SMTP port. The test composes a mail from a
 * template and sends it, waits for delivery, and lists folders over IMAP. It then reads the inbox
 * and takes the message apart to check subject, sender, body and attachment. Last, it checks that
 * a bad recipient is reported on the record rather than thrown.
 */
package ambience.etl.mail

import ambience.testkit.TestServer
import com.icegreen.greenmail.util.{GreenMail, ServerSetup}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.mongodb.scala.bson.{BsonArray, BsonBinary, BsonBoolean, BsonDocument, BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters._

/** A mail composed and sent through the ChainRunner to GreenMail's SMTP, then listed and read back over its IMAP. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MailStepsTest {
  /**
   * Port 0 makes GreenMail pick free ports, which are read back below for the mail config and the
   * IMAP step settings.
   */
  private val mail = new GreenMail(Array(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
    new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)))
  mail.start()
  // Creates the login the IMAP steps use.
  mail.setUser("ann@example.com", "ann", "secret")
  private val server = new TestServer(Map("elixir.mail.host" -> "127.0.0.1", "elixir.mail.port" -> mail.getSmtp.getPort,
    "elixir.mail.from" -> "etl@example.com"))
  private val user = server.etlUser("etl", Nil)
  /**
   * A JSON fragment without braces, wrapped in braces to form the settings of each IMAP step.
   */
  private val imap = s""""port": ${mail.getImap.getPort}, "user": "ann", "password": "secret""""

  @AfterAll def stop(): Unit = { server.stop(); mail.stop() }

  @Test def mailSentThenReadOverIMAP(): Unit = {
    val attachment = BsonArray(BsonDocument("filename" -> "a.txt", "bytes" -> BsonBinary("att".getBytes), "mimeType" -> "text/plain"))
    // ${who} and ${name} are filled from the record, and the record's attachments array travels
    // along to SendMail.
    val List(sent) = server.runChain(user, List(
      "mail.ComposeMail" -> """{"to": "${who}", "subject": "Hello ${name}", "body": "Dear ${name}"}""",
      "mail.SendMail" -> "{}"), Document("who" -> "ann@example.com", "name" -> "Ann", "attachments" -> attachment))
    assertEquals(Some(BsonBoolean(true)), sent.get[BsonBoolean]("sent"), sent.toJson())
    // Delivery happens apart from the chain, so this waits up to 5 seconds for one message before
    // anything is read over IMAP.
    assertTrue(mail.waitForIncomingEmail(5000, 1))
    val folders = server.runChain(user, List("mail.IMAPFolderList" -> s"{$imap}"), Document())
    // Among the listed folders, INBOX must hold exactly the one message sent.
    assertEquals(List(Some(BsonInt32(1))), folders.filter(_.get[BsonString]("name").contains(BsonString("INBOX"))).map(_.get[BsonInt32]("messageCount")))
    val List(read) = server.runChain(user, List("mail.IMAPReadFolder" -> s"{$imap}", "mail.DeconstructMail" -> "{}"), Document())
    assertEquals(Some(BsonString("Hello Ann")), read.get[BsonString]("subject"))
    assertEquals(List("etl@example.com"), read.get[BsonArray]("from").get.getValues.asScala.map(_.asString.getValue).toList)
    // The body text comes back in the html field.
    assertTrue(read.get[BsonString]("html").exists(_.getValue.contains("Dear Ann")), read.toJson())
    assertEquals(List("a.txt"), read.get[BsonArray]("attachments").get.getValues.asScala.map(_.asDocument.getString("filename").getValue).toList)
    // A bad recipient does not throw: the record passes on with an error field.
    val List(refused) = server.runChain(user, List("mail.SendMail" -> "{}"), Document("to" -> "not an address", "subject" -> "x"))
    assertTrue(refused.get[BsonString]("error").isDefined, refused.toJson())
  }
}
