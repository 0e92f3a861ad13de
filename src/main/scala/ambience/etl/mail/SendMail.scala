/*
 * Each record is turned into a MailAPI.Mail by mail and handed to the server's MailSender, one
 * record at a time through mapEval, so order is kept. LogMessage.None means success; any other
 * message is set as the record's error and logged through cxt.logRecord. The step has no settings:
 * the panel is empty and saving returns the step unchanged.
 */
package ambience.etl.mail

import ambience.etl.*
import ambience.etl.serverui.PanelBuilder
import ambience.panel.Panel
import com.alvator.arch.{Elixir, LogMessage}
import com.alvator.mail.{MailAPI, MailSender}
import io.circe.Json
import monix.eval.Task
import org.bson.{BsonArray, BsonBinary, BsonDocument, BsonString}

import scala.jdk.CollectionConverters.*

/**
 * Sends each record as a mail through the server's MailSender (elixir.mail): to, cc, bcc (comma-separated text or
 * an array), subject, body, and attachments ([{filename, bytes, mimeType}]). The record passes with "sent", and
 * with "error" when the mail could not go.
 */
object SendMail extends PanelBuilder:
  val stepType: ETLStepType = ETLStepType("mail.SendMail")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Right(_.mapEval { doc =>
      // An exception thrown by send fails the Task and so the stream, unlike a returned message,
      // which only marks the record.
      Task(Elixir.get[MailSender].send(mail(doc))).flatMap {
        case LogMessage.None => Task.now(doc.updated("sent", true))
        case msg             => cxt.logRecord(Builder.withError(doc.updated("sent", false), msg.toString), msg)
      }
    })

  def addresses(doc: ETLRecord, field: String): List[String] = doc.get(field) match
    // Commas and semicolons both separate, and blanks are dropped: "a, ;b" gives List("a", "b").
    case Some(s: BsonString) => s.getValue.split("[,;]").map(_.trim).filter(_.nonEmpty).toList
    // Array elements are not split, and non-string elements are skipped.
    case Some(a: BsonArray)  => a.getValues.asScala.collect { case s: BsonString => s.getValue }.toList
    // A missing field or any other type gives no addresses.
    case _                   => Nil

  def mail(doc: ETLRecord): MailAPI.Mail =
    // A missing or non-string subject or body becomes "".
    def text(f: String) = doc.get[BsonString](f).map(_.getValue).getOrElse("")
    // Only documents whose bytes field is binary become attachments; the filename defaults to
    // "attachment" and mimeType to "application/octet-stream" when absent or not a string.
    val attachments = doc.get[BsonArray]("attachments").toList.flatMap(_.getValues.asScala).collect {
      case a: BsonDocument if a.isBinary("bytes") =>
        MailAPI.Attachment(Option(a.get("filename")).filter(_.isString).map(_.asString.getValue).getOrElse("attachment"),
          a.getBinary("bytes").getData,
          Option(a.get("mimeType")).filter(_.isString).map(_.asString.getValue).getOrElse("application/octet-stream"))
    }
    MailAPI.Mail(addresses(doc, "to"), addresses(doc, "cc"), addresses(doc, "bcc"), text("subject"), text("body"), attachments)

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = Task.now(Panel.empty)

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task.now(Right(step))
