/*
 * Adds PDF metadata to each ETL record that carries PDF bytes. The step's settings are decoded
 * from its JSON into `Info`, and decoding runs when the flow is built and again when the settings
 * panel is shown or saved. The panel and the flow read the same single setting, `resultField`,
 * which names the nested document that receives the page count and document information.
 */
package ambience
package etl
package pdf

import ambience.bson.BsonETL._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.syntax.either._
import com.alvator.arch.ARM
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonBinary
import org.mongodb.scala.bson._

object GetMetadata extends PanelBuilder {
  final case class Info(resultField: String = "metadata")

  val stepType = ETLStepType("pdf.GetMetadata")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // If the step JSON fails to decode, `error` wraps the failure in a `BuildError` and no flow is
    // created.
    step.json.as[Info].fold(
      err => Left(error(step, err)),
      info => Right(run(info))
    )

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If the stored JSON does not decode, the panel falls back to `Info()`, so the field is
    // prefilled with "metadata" rather than failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val resultField = PanelItem.text("resultField", "Result Field", info.resultField)
    Task(Panel(resultField :: Nil))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      for {
        // A decoding failure returns its message as `Left`, and the step is not changed.
        info <- results.as[Info].leftMap(_.message)
      } yield {
        step.copy(
          json = info.asJson
        )
      }
    }

  // Stores the PDF's page count and document information under resultField; records without bytes pass through
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // An empty `resultField` turns the step into a pass-through that returns the stream unchanged.
    if (info.resultField.nonEmpty)
      from.map { doc =>
        doc.get[BsonBinary]("bytes").map(_.getData) match {
          case None => doc
          case Some(bytes) =>
            ARM.run { arm =>
              import arm._

              val pdf = manage(PdfCategory.loadDocument(bytes))
              val metadata = {
                val docInfo = pdf.getDocumentInformation
                // Each information field that is null becomes an empty string, so all five keys
                // are always present.
                BsonDocument(
                  "pageCount" -> BsonInt32(pdf.getNumberOfPages),
                  "author" -> BsonString(Option(docInfo.getAuthor).getOrElse("")),
                  "title" -> BsonString(Option(docInfo.getTitle).getOrElse("")),
                  "subject" -> BsonString(Option(docInfo.getSubject).getOrElse("")),
                  "keywords" -> BsonString(Option(docInfo.getKeywords).getOrElse(""))
                )
              }

              doc.put(info.resultField, metadata)
            }

        }
      }
    else from
}
