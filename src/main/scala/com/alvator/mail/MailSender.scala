package com.alvator.mail

import com.alvator.arch.LogMessage

/** Sends mail; the result is LogMessage.None when the mail went out, else what went wrong. */
trait MailSender {
  def send(mail: MailAPI.Mail): LogMessage
}
