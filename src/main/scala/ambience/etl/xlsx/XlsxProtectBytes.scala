/*
 * Password-protects XLSX workbooks carried in ETL records. The step's configuration holds one
 * password, edited in a one-field panel and saved back as the step's JSON. At build time that JSON
 * is decoded and each record's binary "bytes" field is opened as an OPC package. The package is
 * written through an agile-mode encryptor into a POIFS filesystem, and the serialized filesystem
 * replaces the field. Records without bytes, and steps with an empty password, are only logged at
 * debug level.
 */
package ambience.etl.xlsx

import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelBuilder.{Context => PBC}
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import ambience.etl.serverui.PanelItem.text
import ambience.etl.ETLConfig.derived.given
import cats.implicits._
import com.alvator.arch.Crypt.encPrefixDecrypt
import com.alvator.arch.{ARM, LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.syntax._
import monix.eval.Task
import org.apache.poi.openxml4j.opc.OPCPackage
import org.apache.poi.poifs.crypt.{EncryptionInfo, EncryptionMode}
import org.apache.poi.poifs.filesystem.POIFSFileSystem
import org.mongodb.scala.bson.BsonBinary

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}

object XlsxProtectBytes extends PanelBuilder with LoggingHelper2 {
  final case class Info(password: String = "")

  override val stepType = ETLStepType("xlsx.ProtectBytes")

  /**
   * Defaults sit under the step's JSON in deepMerge, so a step whose JSON lacks a password key
   * decodes as Info("").
   */
  val InfoJson = Info().asJson

  override def buildPanel(
    cxt: PBC,
    step: ETLStep
  ): Task[Panel] = {
    val json = InfoJson.deepMerge(step.json)
    // If decoding fails, the panel falls back to Info() and shows an empty password field.
    val info = json.as[Info].toOption getOrElse Info()
    val passwordField = text("password", "Password", info.password)
    Task(Panel(passwordField :: Nil))
  }

  override def savePanel(
    cxt: PBC,
    step: ETLStep,
    results: Json
  ): Task[Either[String, ETLStep]] = Task {
    // The decoded Info replaces the step's whole JSON, and a decode failure's message becomes the
    // Left.
    results
      .as[Info]
      .bimap(
        _.message,
        info => step.copy(json = info.asJson)
      )
  }

  def build(
    cxt: Context,
    step: ETLStep
  ): Either[BuildError, BsonFlow] =
    InfoJson
      .deepMerge(step.json)
      .as[Info]
      .bimap(
        error(step, _),
        run(cxt)
      )

  def run(cxt: Context)(info: Info): BsonFlow =
    // Records are handled one at a time through mapEval; a record without a binary "bytes" value
    // is only logged.
    _.mapEval { doc =>
      doc.get[BsonBinary]("bytes") match {
        case Some(bytes) =>
          protect(cxt, info, doc, bytes.getData())
        case None =>
          cxt.logRecord(doc, LogMessage.Debug("No bytes found"))
      }
    }

  // Encrypts the workbook bytes with agile encryption and replaces the "bytes" field
  def protect(
    cxt: Context,
    info: Info,
    doc: ETLRecord,
    bytes: Array[Byte]
  ) =
    // The empty default from InfoJson ends up here, so a step with no password logs instead of
    // encrypting.
    if (info.password.isEmpty) cxt.logRecord(doc, LogMessage.Debug("No password"))
    else {
      val fs      = new POIFSFileSystem()
      val encInfo = new EncryptionInfo(EncryptionMode.agile)
      val enc     = encInfo.getEncryptor()

      // The configured password goes through encPrefixDecrypt before it is set on the encryptor.
      enc.confirmPassword(encPrefixDecrypt(info.password))

      ARM.run() { implicit arm =>
        val opc = arm.manage(OPCPackage.open(new ByteArrayInputStream(bytes)))
        val os  = arm.manage(enc.getDataStream(fs))
        opc.save(os)
      }

      // The whole encrypted container is buffered in memory before it replaces the field.
      val baos = new ByteArrayOutputStream()
      fs.writeFilesystem(baos)
      Task.now(doc.updated("bytes" -> BsonBinary(baos.toByteArray())))
    }
}
