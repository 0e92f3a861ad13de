/*
 * Decrypts a password-protected workbook held in each record's "bytes" binary field and writes the
 * unencrypted package back into that field. The panel methods show and store the password as Info
 * JSON. build decodes Info and hands it to run, which sends every record through unprotect.
 * Records with no bytes, no password or a wrong password go to cxt.logRecord instead.
 */
package ambience
package etl
package xlsx

import cats.implicits._
import com.alvator.arch.{ARM, Crypt, LogMessage, LoggingHelper2}
import org.apache.poi.openxml4j.opc._
import org.apache.poi.poifs.crypt._
import org.apache.poi.poifs.filesystem._
import org.mongodb.scala.bson._
import ambience.panel._
import ambience.etl.serverui._
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import java.io._
import monix.eval._

object XlsxUnprotectBytes extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("xlsx.UnprotectBytes")

  final case class Info(password: String = "")
  val InfoJson: Json = Info().asJson

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // deepMerge lays the step's JSON over the defaults, so a step saved without "password" still
    // decodes, with "" as the password.
    val json = InfoJson deepMerge step.json
    val info = json.as[Info].toOption.getOrElse(Info())

    val passwordField = PanelItem.text("password", "Password", info.password)

    Task(Panel(List(passwordField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // A decoding failure becomes a Left holding only its message; on success the step's JSON is
    // replaced by the re-encoded Info.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson deepMerge step.json
    json.as[Info].bimap(error(step, _), run(cxt))
  }

  def run(cxt: Builder.Context)(info: Info): BsonFlow =
    _ mapEval { doc =>
      doc.get[BsonBinary]("bytes") match {
        case Some(bytes) => unprotect(cxt, info, doc, bytes.getData)
        case None        => cxt.logRecord(doc, LogMessage.Debug("No bytes found"))
      }
    }

  // Decrypts the protected workbook and replaces "bytes" with the re-saved, unprotected package
  def unprotect(
    cxt:   Builder.Context,
    info:  Info,
    doc:   ETLRecord,
    bytes: Array[Byte]
  ): Task[ETLRecord] =
    // The default Info has an empty password, so an unconfigured step never tries to decrypt.
    if (info.password.isEmpty)
      cxt.logRecord(doc, LogMessage.Debug("No password"))
    else {
      val fs      = new POIFSFileSystem(new ByteArrayInputStream(bytes))
      val encInfo = new EncryptionInfo(fs)
      val dec     = encInfo.getDecryptor()
      if (!dec.verifyPassword(Crypt.encPrefixDecrypt(info.password)))
        cxt.logRecord(doc, LogMessage.Error("Password does not match"))
      else {
      // ARM closes the decrypted stream and the package once saving ends; the in-memory output
      // needs no closing and is returned.
      val baos = ARM.run { arm =>
        val is  = arm manage (dec getDataStream fs)
        val opc = arm manage OPCPackage.open(is)
        val out = new ByteArrayOutputStream
        opc save out
        out
      }
      Task.now(doc updated ("bytes" -> BsonBinary(baos.toByteArray)))
      }
    }
}
