/*
 * For each record, reads a dataset name and an optional parameters document from it and emits that
 * dataset's records through DatasetReader.records, in place of the incoming record.
 */
package ambience.etl.src

import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.serverui.PanelItem
import io.circe.generic.semiauto.deriveCodec
import monix.reactive.Observable

/** For each record, the records of the dataset named in its field, with the parameters (a document) in its other field. */
object DatasetFieldReader extends InfoStep[DatasetFieldReader.Info](DatasetFieldReader.Info())(deriveCodec):
  val stepType: ETLStepType = ETLStepType("src.DatasetFieldReader")

  case class Info(field: String = "dataset", parametersField: String = "parameters")

  def flow(cxt: Builder.Context, info: Info): BsonFlow = _.flatMap { doc =>
    BsonETL.getString(doc, info.field) match
      case Some(name) =>
        // A missing or non-document parameters field gives an empty JSON object.
        val params = BsonETL.getDocument(doc, info.parametersField).map(BsonExtractJson.toJson).getOrElse(EmptyJsonObject)
        DatasetReader.records(cxt, name.getValue, params)
      // A record without a name string fails the whole stream, not only that record.
      case None => Observable.raiseError(new ETLException(s"No dataset name in ${info.field}"))
  }

  def items(info: Info) = List(PanelItem.text("field", "Dataset Field", info.field),
    PanelItem.text("parametersField", "Parameters Field", info.parametersField))
