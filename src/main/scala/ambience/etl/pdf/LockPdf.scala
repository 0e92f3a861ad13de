/*
 * Restricts PDF permissions in an ETL stream. For each record whose "bytes" field holds a BSON
 * binary, it loads the PDF, applies a protection policy built from the chosen lock flags, and
 * writes the re-saved bytes back. One Info case class drives build (decoding step JSON into a
 * flow), buildPanel (checkboxes) and savePanel (re-encoding the panel results). If locking fails,
 * the error is logged and the original record passes on.
 */
package ambience.etl.pdf

import java.io.ByteArrayOutputStream

import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder.{Context => PBCxt}
import ambience.etl._
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem._
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage._
import io.circe.Json
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption._
import org.mongodb.scala.bson.collection.immutable.Document

object LockPdf extends PanelBuilder {
  import com.alvator.mongodb.BsonETL._
  import io.circe.generic.auto._
  import org.mongodb.scala.bson.BsonBinary
  import PdfCategory._

  /**
   * A true flag denies that permission. Every flag defaults to true, so Info() locks everything.
   */
  final case class Info(lockAssembleDocument: Boolean = true,
    lockExtractContent: Boolean = true,
    lockExtractForAccessibility: Boolean = true,
    lockFillInForm: Boolean = true,
    lockModify: Boolean = true,
    lockModifyAnnotations: Boolean = true,
    lockPrint: Boolean = true,
    lockPrintFaithful: Boolean = true) {
    // With nothing locked the step passes documents through unchanged
    lazy val doNothing: Boolean = !lockAssembleDocument && !lockExtractContent &&
      !lockExtractForAccessibility && !lockFillInForm && !lockModify && !lockModifyAnnotations &&
      !lockPrint && !lockPrintFaithful
  }

  val stepType: ETLStepType = ETLStepType("pdf.Lock")

  /**
   * A decoding failure is turned into a BuildError through error. On success, run is partially
   * applied, leaving a function from the incoming Observable to the outgoing one.
   */
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json
      .as[Info]
      .bimap(err => error(step, err), info => run(cxt)(info))

  def buildPanel(cxt: PBCxt, step: ETLStep): Task[Panel] = {
    val js = step.json
    // If the stored JSON is missing or does not decode, the panel shows every box checked.
    val info = js.as[Info].toOption.getOrElse(Info())
    val lockAssembleDocumentField = rcheckbox("lockAssembleDocument", "Lock Assemble Document", info.lockAssembleDocument)
    val lockExtractContentField = rcheckbox("lockExtractContent", "Lock Extract Content", info.lockExtractContent)
    val lockExtractForAccessibilityField = rcheckbox("lockExtractForAccessibility", "Lock Extract For Accessibility", info.lockExtractForAccessibility)
    val lockFillInFormField = rcheckbox("lockFillInForm", "Lock Fill In Form", info.lockFillInForm)
    val lockModifyField = rcheckbox("lockModify", "Lock Modify", info.lockModify)
    val lockModifyAnnotationsField = rcheckbox("lockModifyAnnotations", "Lock Modify Annotations", info.lockModifyAnnotations)
    val lockPrintField = rcheckbox("lockPrint", "Lock Print", info.lockPrint)
    val lockPrintFaithfulField = rcheckbox("lockPrintFaithful", "Lock Print Faithful", info.lockPrintFaithful)
    Task(Panel(List(lockAssembleDocumentField, lockExtractContentField, lockExtractForAccessibilityField,
      lockFillInFormField, lockModifyField, lockModifyAnnotationsField, lockPrintField, lockPrintFaithfulField)))
  }

  /**
   * A decoding failure returns its circe message as Left. On success, the step's json is replaced
   * by the re-encoded Info.
   */
  def savePanel(cxt: PBCxt, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(
      results
        .as[Info]
        .bimap(err => err.message, info => step.copy(json = info.asJson))
    )

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // When no flag is set, the stream is returned untouched and no PDF is loaded.
    if (info.doNothing) from
    else
      from
        .mapEval { doc =>
          // Records without a binary "bytes" field go to logRecord with a debug message and are
          // not locked.
          get(doc, "bytes") match {
            case Some(b: BsonBinary) ⇒
              (for {
                newValue <- lockPdf(cxt, info, b)
              } yield doc.updated("bytes" -> newValue)) onErrorRecoverWith {
                // Any failure is logged and the record is emitted unchanged, so one bad PDF does
                // not fail the stream.
                case ex: Throwable ⇒ cxt.logT(ErrorEx("Error: " + ex, ex)) as doc
              }
            case _ ⇒
              cxt.logRecord(doc, Debug("No binary field called bytes found"))
          }
        }

  def lockPdf(cxt: Context, info: Info, binary: BsonBinary): Task[BsonBinary] =
    // bracket makes release close the document even when use fails.
    Task(loadDocument(binary.getData)).bracket(use(cxt, binary, info))(release)

  def use(cxt: Context, binary: BsonBinary, info: Info)(document: PDDocument): Task[BsonBinary] =
    // A PDF that is already encrypted keeps its original bytes, and an error is logged.
    if (document.isEncrypted) {
      cxt.logT(Error("Document is already encrypted")) as binary
    } else Task {
      val permission = new AccessPermission()
      // Each permission is the inverse of its flag. For example, lockPrint = true gives
      // setCanPrint(false).
      permission.setCanAssembleDocument(!info.lockAssembleDocument)
      permission.setCanExtractContent(!info.lockExtractContent)
      permission.setCanExtractForAccessibility(!info.lockExtractForAccessibility)
      permission.setCanFillInForm(!info.lockFillInForm)
      permission.setCanModify(!info.lockModify)
      permission.setCanModifyAnnotations(!info.lockModifyAnnotations)
      permission.setCanPrint(!info.lockPrint)
      permission.setCanPrintFaithful(!info.lockPrintFaithful)
      permission.setReadOnly()
      // The owner password is a random UUID that is never stored. The user password is empty, so
      // the PDF still opens without a password.
      val spp = new StandardProtectionPolicy(java.util.UUID.randomUUID.toString, "", permission)
      document.protect(spp)
      val baos = new ByteArrayOutputStream()
      // The protected PDF is saved to memory, and those bytes become the new field value.
      document.save(baos)
      document.close()
      new BsonBinary(baos.toByteArray)
    }

  def release(document: PDDocument): Task[Unit] = Task(document.close())
}
