/*
 * For each incoming record, connects to the mailbox through IMAPFolderList.store with the shared
 * Info settings, opens the configured folder read-only and emits one record per message. record
 * builds the message-level fields, and parts walks the MIME tree, flattening nested multiparts
 * into leaf-part documents. The folder resource sits inside the store resource, so the folder is
 * closed before the store.
 */
package ambience.etl.mail

import ambience.etl.*
import ambience.etl.mail.IMAPFolderList.Info
import ambience.etl.serverui.PanelItem
import jakarta.mail.{Address, Folder, Message, Multipart, Part}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonBinary, BsonDateTime, BsonDocument, BsonInt32, BsonString}

import scala.jdk.CollectionConverters.*

/**
 * For each record, one record a message of the IMAP folder, as DeconstructMail reads them: messageNumber, from, to,
 * cc, subject, date and content, one entry a part: {contentType, headers, text or html, filename and bytes}.
 */
object IMAPReadFolder extends InfoStep[Info](IMAPFolderList.default)(IMAPFolderList.codec):
  val stepType: ETLStepType = ETLStepType("mail.IMAPReadFolder")

  /**
   * The incoming record's content is ignored: each input record triggers a fresh connection and a
   * full read, so two input records read the folder twice.
   */
  def flow(cxt: Builder.Context, info: Info): BsonFlow = _.flatMap { _ =>
    IMAPFolderList.store(info).flatMap { s =>
      // close(false) does not expunge; the messages are fetched only when the inner stream is
      // subscribed.
      Observable.resource(Task { val f = s.getFolder(info.folder); f.open(Folder.READ_ONLY); f })(f => Task(f.close(false)))
        .flatMap(f => Observable.fromIterator(Task(f.getMessages.iterator)).map(record))
    }
  }

  /**
   * JavaMail returns null when the header is absent; Option turns that into an empty array.
   */
  def addresses(as: Array[Address]): BsonArray =
    BsonArray.fromIterable(Option(as).toList.flatten.map(a => BsonString(a.toString)))

  /**
   * The date is the sent date, else the received date, else 0 (the epoch); a missing subject
   * becomes "".
   */
  def record(m: Message): ETLRecord = ETLRecord(
    "messageNumber" -> BsonInt32(m.getMessageNumber), "from" -> addresses(m.getFrom),
    "to" -> addresses(m.getRecipients(Message.RecipientType.TO)), "cc" -> addresses(m.getRecipients(Message.RecipientType.CC)),
    "subject" -> Option(m.getSubject).getOrElse(""),
    "date" -> BsonDateTime(Option(m.getSentDate).orElse(Option(m.getReceivedDate)).map(_.getTime).getOrElse(0L)),
    "content" -> BsonArray.fromIterable(parts(m)))

  /** The leaf parts of a message, multiparts opened. */
  def parts(p: Part): List[BsonDocument] = p.getContent match
    // Body parts are visited in index order and nested multiparts flattened depth-first.
    case mp: Multipart => (0 until mp.getCount).toList.flatMap(i => parts(mp.getBodyPart(i)))
    case content =>
      val headers = p.getAllHeaders.asScala.map(h => BsonDocument("name" -> h.getName, "value" -> h.getValue)).toList
      // The whole header is lowercased, parameters included: "TEXT/HTML; charset=UTF-8" becomes
      // "text/html; charset=utf-8".
      val doc = BsonDocument("contentType" -> p.getContentType.toLowerCase, "headers" -> BsonArray.fromIterable(headers))
      Option(p.getFileName).foreach(n => doc.append("filename", BsonString(n)))
      content match
        // A string part with a filename is not treated as text; it falls to the bytes case, as
        // does any non-string content.
        case s: String if p.isMimeType("text/html") && p.getFileName == null => doc.append("html", BsonString(s))
        case s: String if p.getFileName == null                              => doc.append("text", BsonString(s))
        case _ => doc.append("bytes", BsonBinary(p.getInputStream.readAllBytes))
      List(doc)

  def items(info: Info) = IMAPFolderList.items(info) :+ PanelItem.text("folder", "Folder", info.folder)
