package ambience.etl.rml

import ambience.etl.*
import ambience.etl.serverui.PanelItem
import com.alvator.arch.MimeTypes
import io.circe.generic.semiauto.deriveCodec
import org.bson.BsonDocument

/**
 * Renders the report `rml` (its repository path) as `mimeType` for each record, with the record as its parameters:
 * Ambience5RMLRuntime's render, with the report and its type set in the step instead of read from the record.
 */
object Ambience5RML extends InfoStep[Ambience5RML.Info](Ambience5RML.Info())(deriveCodec):
  case class Info(rml: String = "", mimeType: String = MimeTypes.PDF.value)
  val stepType: ETLStepType = ETLStepType("rml.Ambience5RML")
  def items(i: Info) = List(PanelItem.text("rml", "Report", i.rml), PanelItem.text("mimeType", "Mime type", i.mimeType))
  def flow(cxt: Builder.Context, i: Info) =
    _.mapEval(doc => Ambience5RMLRuntime.runRequest(cxt, doc, Ambience5RMLRuntime.Request(i.rml, i.mimeType, new BsonDocument())))
