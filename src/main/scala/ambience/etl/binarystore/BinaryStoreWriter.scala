package ambience.etl.binarystore

import ambience.api.BinaryStore.Location
import ambience.etl.{Builder, ETLRecord}
import cats.data.EitherT
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

/** Stores the record's "bytes" (with its "filename" and "mimeType") and adds the "store" and "contentId" it got. */
abstract class Writer(id: String, fromField: Boolean) extends BinaryStoreStep(id, fromField) {
  def apply(cxt: Builder.Context, info: BinaryStoreStep.Info, location: Location, doc: ETLRecord): EitherT[Task, String, ETLRecord] =
    for {
      bytes     <- BinaryStoreCategory.getBytes(doc)
      content   <- BinaryStoreCategory.buildContent(cxt, doc, bytes)
      contentId <- BinaryStoreCategory.write(location, content)
    } yield doc.updated("store" -> BsonString(location.id.value), "contentId" -> BsonString(contentId.value))
}

object BinaryStoreWriter extends Writer("BinaryStoreWriter", false)
