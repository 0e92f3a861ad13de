package ambience.etl.mail

import ambience.etl.*
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.*
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task

/**
 * Composes a mail in each record for SendMail: to, cc, bcc (comma-separated addresses), subject and body, ${path} in
 * each taking the record's values. A field left blank here keeps the record's own.
 */
object ComposeMail extends PanelBuilder:
  val stepType: ETLStepType = ETLStepType("mail.ComposeMail")

  case class Info(to: String = "", cc: String = "", bcc: String = "", subject: String = "", body: String = "")

  val InfoJson: Json = Info().asJson

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    InfoJson.deepMerge(step.json).as[Info].bimap(error(step, _), info => _.map { doc =>
      val fields = List("to" -> info.to, "cc" -> info.cc, "bcc" -> info.bcc, "subject" -> info.subject, "body" -> info.body)
      fields.filter(_._2.nonEmpty).foldLeft(doc) { case (d, (k, v)) => d.updated(k, Util.substituteDocumentValues(v, doc)) }
    })

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = Task {
    val info = InfoJson.deepMerge(step.json).as[Info].toOption.getOrElse(Info())
    Panel(List(
      PanelItem.text("to", "To", info.to), PanelItem.text("cc", "Cc", info.cc), PanelItem.text("bcc", "Bcc", info.bcc),
      PanelItem.text("subject", "Subject", info.subject), PanelItem.textArea("body", "Body", info.body, 10)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(InfoJson.deepMerge(results).as[Info].bimap(_.message, info => step.copy(json = info.asJson)))
