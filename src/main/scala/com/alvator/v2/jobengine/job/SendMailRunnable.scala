/*
 * Runs a mail-sending job step. setTask stores the task, and run then expands placeholders in the
 * recipients, subject, body and attachment paths through the job context. It checks the addresses,
 * reads each attachment from the repository and hands one assembled mail to MailSender. With no
 * current user, nothing is sent and only an error is logged.
 */
package com.alvator.v2.jobengine.job

import ambience.module.CurrentUser
import com.alvator.arch.job.JobLogging
import com.alvator.arch._
import com.alvator.chore.JobContext
import com.alvator.chore.model.{SendMail, Task}
import com.alvator.mail.MailAPI.{Attachment, Mail}
import com.alvator.mail.MailSender
import com.alvator.repository.RMLRepository

import scala.jdk.CollectionConverters._

object SendMailRunnable {
  val TYPE: String = "SendMail"
}

class SendMailRunnable extends TaskRunnable with LoggingHelper {

  /**
   * Must be called before run. The cast throws ClassCastException when the task is not a SendMail.
   */
  override def setTask(t: Task): Unit = m_SendMail = t.asInstanceOf[SendMail]

  override def getTask(): Task = m_SendMail

  override def run(cxt: JobContext): Unit = {
    cxt.debug(SendMailRunnable.TYPE, "begin")
    CurrentUser.get match {
      case Some(user) =>
        def split(a: String): List[String] = a.trim.split(",").map(_.trim).filter(_.nonEmpty).toList

        val to = split(cxt.substitute(m_SendMail.getTo))
        val cc = split(cxt.substitute(m_SendMail.getCc))
        val bcc = split(cxt.substitute(m_SendMail.getBcc))
        validateEmailAddresses(to)
        validateEmailAddresses(cc)
        validateEmailAddresses(bcc)

        val subject = cxt.substitute(m_SendMail.getSubject)
        val message = cxt.substitute(m_SendMail.getText)

        val attachments = m_SendMail.getAttachmentList.asScala
        val fileNames = attachments.map(a => cxt.substitute(a.getFilePath.trim))

        val mailSender = Elixir.get[MailSender]
        // Lazy, so the repository is only looked up when at least one attachment path exists.
        lazy val r = Elixir.get[RMLRepository]

        // A missing file aborts the whole run before anything is sent.
        val as = fileNames.map { filename =>
          val fo = r.getFile(filename) match {
            case Some(f) => f
            case None => throw JobLogging.unableToComplete(s"Attachment not found: $filename")
          }
          val fileBytes = ARM.run { arm =>
            val is = arm.manage(fo.getInputStream)
            is.readAllBytes()
          }

          Attachment(name = filename, bytes = fileBytes, mimeType(filename))
        }.toList

        as.foreach { a =>
          JobLogging.info("elx.MailHandler", s"Attachment ${a.name} ${a.bytes.length} bytes")
        }

        val mail = Mail(to = to,
          cc = cc,
          bcc = bcc,
          subject = subject,
          body = message,
          attachmentList = as
        )

        mailSender.send(mail)
        cxt.debug(SendMailRunnable.TYPE, s"Mail sent successfully to: [${to.mkString(",")}] cc: [${cc.mkString(",")}] title: $subject")
      case None =>
        cxt.error(SendMailRunnable.TYPE, "No current user defined")
    }
  }

  // Text types are sent with an explicit UTF-8 charset
  private def mimeType(filename: String): String = {
    // A name without an extension passes "" to MimeInfo; a result such as "text/plain" becomes
    // "text/plain; charset=utf-8".
    MimeInfo.mimeType(Path(filename).extension.getOrElse("")).value match {
      case t if t.startsWith("text/") => s"$t; charset=utf-8"
      case t => t
    }
  }

  private def validateEmailAddresses(addressList: List[String]): Unit = {
    val bad = addressList.filterNot(isValid)
    if (bad.nonEmpty)
      throw new NonRecoverableException(s"Invalid email addresses ${bad.mkString("'", "','", "'")}")
  }

  // An address must not contain spaces, newlines or tabs
  private def isValid(address: String): Boolean = Seq(" ", "\n", "\t").forall(!address.contains(_))

  /**
   * Null until setTask runs.
   */
  private var m_SendMail: SendMail = null
}
