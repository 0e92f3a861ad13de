/*
 * Password-protects the binary "bytes" field of each ETL record, taking the password from another
 * record field whose name is set in the step settings. The panel methods show and save that field
 * name as the step's JSON, and build decodes the same JSON, merged over defaults, into a record
 * flow. For each record, run looks for the bytes and protect looks up the password field, calling
 * XlsxProtectBytes.protect only when it holds a string; every other case logs a debug message on
 * the record instead.
 */
package ambience.etl
package xlsx

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel._
import ambience.etl.serverui.PanelBuilder.Context
import cats.implicits._
import com.alvator.arch.LogMessage.Debug
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import org.bson.{BsonString, BsonBinary}

object XlsxProtectBytesField extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("xlsx.ProtectBytesField")

  final case class Info(passwordField: String = "")

  val InfoJson = Info().asJson

  def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // Merging the saved step JSON over the defaults supplies any key the step lacks, so a fresh
    // step still decodes; a failed decode falls back to Info().
    val json = InfoJson.deepMerge(step.json)
    val info = json.as[Info].toOption.getOrElse(Info())

    val passwordField = PanelItem.text("passwordField",
                                       "Password Field",
                                       info.passwordField)

    Task(Panel(passwordField :: Nil))
  }

  def savePanel(cxt: Context,
                step: ETLStep,
                results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure becomes its message string; on success the step's whole JSON is replaced
      // by the re-encoded Info.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)

    // A decode failure goes through error(step) to a BuildError; success partially applies
    // run(cxt), yielding the flow.
    json.as[Info].bimap(error(step), run(cxt))
  }

  def run(cxt: Builder.Context)(info: Info): BsonFlow =
    _.mapEval { doc =>
      doc.get[BsonBinary]("bytes") match {
        case Some(bytes) => protect(cxt, info, doc, bytes.getData)
        case None        => cxt.logRecord(doc, Debug("No bytes found"))
      }
    }

  // The password is read from the record field named in the step settings
  def protect(cxt: Builder.Context,
              info: Info,
              doc: ETLRecord,
              bytes: Array[Byte]) =
    // An empty field name means no password source is configured, so the record is only logged.
    if (info.passwordField.isEmpty)
      cxt.logRecord(doc, Debug("No password field defined"))
    else
      BsonETL.get(doc, info.passwordField) match {
        case Some(str: BsonString) =>
          XlsxProtectBytes.protect(cxt, XlsxProtectBytes.Info(str.getValue), doc, bytes)

        // A present but non-string value is not converted; the record is logged.
        case Some(x) =>
          cxt.logRecord(
            doc,
            Debug(s"${info.passwordField} contains $x. A string is expected"))

        case None =>
          cxt.logRecord(doc, Debug(s"${info.passwordField} does not exist"))
      }
}
