/*
 * Adds a PDF's access permissions, as a document of boolean flags, to each ETL record that carries
 * PDF data in a binary "bytes" field. build decodes the step's JSON into Info and returns run
 * partially applied, so the stream is transformed lazily per record. buildPanel and savePanel
 * round-trip the same Info through a single text panel item. Reading happens in readBytes, whose
 * Try result decides whether run stores the flags or logs a warning.
 */
package ambience
package etl
package pdf

import ambience.bson.BsonETL.put
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{ARM, LogMessage}
import scala.util
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.mongodb.scala.bson.{BsonBinary, BsonBoolean, BsonDocument}
import monix.eval.Task
import monix.reactive.Observable

object GetPermissions extends PanelBuilder {
  val stepType = ETLStepType("pdf.GetPermissions")

  final case class Info(resultField: String = "permissions")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A JSON decode failure becomes a BuildError via error(step), so a bad config fails at build
    // time.
    step.json.as[Info].bimap(error(step), info => run(cxt)(info)(_))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable JSON falls back to the default, so the panel still opens and shows
    // "permissions".
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val resultField = PanelItem.text("resultField", "Result Field", info.resultField)
    Task {
      Panel(List(resultField))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(
        _.message,
        info => step.copy(json = info.asJson)
      )
    }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // An empty result field disables the step and hands back the stream unchanged.
    if (info.resultField.nonEmpty)
      from mapEval { doc =>
        doc.get[BsonBinary]("bytes").map(_.getData) match {
          case Some(bytes) =>
            readBytes(bytes) match {
              case util.Success(metadata) => Task(put(doc, info.resultField, metadata))

              case util.Failure(ex) =>
                cxt.logRecord(doc, LogMessage.Warn("Cannot get permissions: " + ex))
            }

          // Records without binary bytes pass through untouched.
          case None => Task.now(doc)
        }
      }

    else from

  // Reads the PDF's access permissions as a document of boolean flags
  def readBytes(bytes: Array[Byte]): util.Try[BsonDocument] = util.Try {
    // ARM closes the loaded PDF when the block ends, and the outer Try turns load or read
    // exceptions into a Failure.
    ARM run { implicit arm =>
      val pdf = arm.manage(PdfCategory.loadDocument(bytes))
      val encInfo = pdf.getEncryption

      val ap =
        // With no encryption dictionary, owner permission is used, so every flag comes out true.
        if (encInfo == null) AccessPermission.getOwnerAccessPermission
        else new AccessPermission(encInfo.getPermissions)

      BsonDocument(
        "canAssembleDocument" -> BsonBoolean(ap.canAssembleDocument),
        "canExtractContent" -> BsonBoolean(ap.canExtractContent),
        "canExtractForAccessibility" -> BsonBoolean(ap.canExtractForAccessibility),
        "canFillInForm" -> BsonBoolean(ap.canFillInForm),
        "canModify" -> BsonBoolean(ap.canModify),
        "canModifyAnnotations" -> BsonBoolean(ap.canModifyAnnotations),
        "canPrint" -> BsonBoolean(ap.canPrint),
        "canPrintFaithful" -> BsonBoolean(ap.canPrintFaithful)
      )
    }
  }
}
