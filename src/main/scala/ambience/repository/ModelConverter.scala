/*
 * Converts repository file handles into RepositoryModel items, keeping only the items the access
 * checker allows the caller to read. toModelO and toModelOLeaf get metadata items from
 * Metadata.toItemO and check each path with canRead or canReadLeaf. They emit the model form of an
 * allowed item and nothing for a denied one. toModelT takes the first such result, and toModel
 * maps API items directly.
 */
package ambience
package repository

import ambience.api.Repository.{RFile, RFolder}
import ambience.api.{Repository => ApiR}
import ambience.api.RepositoryAccessChecker
import com.alvator.arch.LoggingHelper2
import monix.eval.Task
import monix.reactive.Observable

object ModelConverter extends LoggingHelper2 {

  def toModelO(accessChecker: RepositoryAccessChecker)
              (handle: FileHandle): Observable[RepositoryModel.RItem] = {
    for {
      item  <- Metadata.toItemO(handle)
      b     <- Observable.fromTask(accessChecker.canRead(item.path))
      // A denied item is dropped silently rather than raised as an error.
      reply <- if (b) Observable.now(item.toRItem) else Observable.empty
    } yield reply
  }

  def toModelOLeaf(accessChecker: RepositoryAccessChecker)
                  (handle: FileHandle): Observable[RepositoryModel.RItem] = {
    for {
      item   <- Metadata.toItemO(handle)
      b      <- Observable.fromTask(accessChecker.canReadLeaf(item.path))
      // Unlike toModelO, a denial here is logged as a warning.
      reply  <- if (b) Observable.now(item.toRItem)
                else { log.warn(s"canReadLeft is false for ${item.path}"); Observable.empty }
    } yield reply
  }

  def toModelT(accessChecker: RepositoryAccessChecker, handle: FileHandle): Task[Option[RepositoryModel.RItem]] = {
    // Gives None when the handle yields no item or access is denied; any further items are
    // ignored.
    toModelO(accessChecker)(handle).firstOptionL
  }

  def toModel(item: ApiR.RItem): RepositoryModel.RItem = {
    item match {
      case RFile(path, tags, length, lastModified) =>
        RepositoryModel.RFile(
          path.toString,
          tags.toList.sorted.mkString(" "),
          length,
          lastModified)

      case RFolder(path, tags) =>
        RepositoryModel.RFolder(path.toString, tags.toList.sorted.mkString(" "))
    }
  }
}
