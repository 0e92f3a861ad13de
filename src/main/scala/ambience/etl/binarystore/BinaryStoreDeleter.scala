/*
 * Deleter steps read the content id from the record and delete that content; the Field variant
 * takes the store from the record.
 */
package ambience.etl.binarystore

import ambience.api.BinaryStore.Location
import ambience.etl.{Builder, ETLRecord}
import cats.data.EitherT
import monix.eval.Task

/** Removes the content whose id the record holds; the record goes on. */
abstract class Deleter(id: String, fromField: Boolean) extends BinaryStoreStep(id, fromField) {
  def apply(cxt: Builder.Context, info: BinaryStoreStep.Info, location: Location, doc: ETLRecord): EitherT[Task, String, ETLRecord] =
    for {
      // A missing id fails the step before any delete; BinaryStoreStep logs the Left message.
      contentId <- EitherT(Task(BinaryStoreCategory.getContentId(doc, info.contentIdField)))
      _         <- BinaryStoreCategory.deleteContent(cxt, location, contentId)
    } yield doc
}

object BinaryStoreDeleter extends Deleter("BinaryStoreDeleter", false)
