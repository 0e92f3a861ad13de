package com.alvator.mail

/** A mail to send and its attachments. */
object MailAPI {

  final case class Mail(to: List[String],
                        cc: List[String] = Nil,
                        bcc: List[String] = Nil,
                        subject: String = "",
                        body: String = "",
                        attachmentList: List[Attachment] = Nil)

  /** `name` may be a path: the mail names the file by its last segment. */
  final case class Attachment(name: String, bytes: Array[Byte], mimeType: String)
}
