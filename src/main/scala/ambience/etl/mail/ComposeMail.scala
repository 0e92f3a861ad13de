package ambience.etl.mail

import ambience.etl.*
import ambience.etl.serverui.PanelItem
import io.circe.generic.semiauto.deriveCodec

/**
 * Composes a mail in each record for SendMail: to, cc, bcc (comma-separated addresses), subject and body, ${path} in
 * each taking the record's values. A field left blank here keeps the record's own.
 */
object ComposeMail extends InfoStep[ComposeMail.Info](ComposeMail.Info())(deriveCodec):
  val stepType: ETLStepType = ETLStepType("mail.ComposeMail")

  case class Info(to: String = "", cc: String = "", bcc: String = "", subject: String = "", body: String = "")

  def flow(cxt: Builder.Context, info: Info): BsonFlow = _.map { doc =>
    val fields = List("to" -> info.to, "cc" -> info.cc, "bcc" -> info.bcc, "subject" -> info.subject, "body" -> info.body)
    fields.filter(_._2.nonEmpty).foldLeft(doc) { case (d, (k, v)) => d.updated(k, Util.substituteDocumentValues(v, doc)) }
  }

  def items(info: Info) = List(
    PanelItem.text("to", "To", info.to), PanelItem.text("cc", "Cc", info.cc), PanelItem.text("bcc", "Bcc", info.bcc),
    PanelItem.text("subject", "Subject", info.subject), PanelItem.textArea("body", "Body", info.body, 10))
