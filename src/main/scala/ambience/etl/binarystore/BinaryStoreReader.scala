package ambience.etl.binarystore

import ambience.api.BinaryStore.Location
import ambience.etl.{Builder, ETLRecord}
import cats.data.EitherT
import monix.eval.Task

/** Adds the "bytes" (and "filename", "mimeType") of the content whose id the record holds. */
abstract class Reader(id: String, fromField: Boolean) extends BinaryStoreStep(id, fromField) {
  def apply(cxt: Builder.Context, info: BinaryStoreStep.Info, location: Location, doc: ETLRecord): EitherT[Task, String, ETLRecord] =
    for {
      content <- BinaryStoreCategory.getContent(doc, info.contentIdField, location)
      record  <- BinaryStoreCategory.contentToRecord(cxt, content)
    } yield doc ++ record
}

object BinaryStoreReader extends Reader("BinaryStoreReader", false)
