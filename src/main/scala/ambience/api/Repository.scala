/*
 * Declares a per-user storage interface over paths, where every call takes the acting User and a
 * path, tag or extension. Results come back lazily, as a monix Task for a single value or an
 * Observable for a stream. Reads come in plain, Option-wrapped and FileData forms. Listings yield
 * RItem values, a sealed type with exactly two cases, RFile and RFolder.
 */
package ambience.api

import ambience.api.Repository.{FileData, RItem}
import ambience.module.UserDB.User
import com.alvator.arch.Path
import monix.eval.Task
import monix.reactive.Observable

trait Repository {
  def readFileO(user: User, path: Path): Observable[Array[Byte]]
  def readFileT(user: User, path: Path): Task[Array[Byte]]
  def readOptFileT(user: User, path: Path): Task[Option[Array[Byte]]]
  def readFileDataT(user: User, path: Path): Task[FileData]
  def readOptFileDataT(user: User, path: Path): Task[Option[FileData]]

  def readFileDataIfModifiedT(
      user: User,
      path: Path,
      lastModified: Long): Task[Option[FileData]]

  def writeFileT(user: User, path: Path, data: Array[Byte]): Task[Unit]

  /**
   * This overload takes the content as a stream of byte chunks rather than one array.
   */
  def writeFileT(
      user: User,
      path: Path,
      data: Observable[Array[Byte]]): Task[Unit]

  def createFolderT(user: User, path: Path): Task[Boolean]
  def deleteFileT(user: User, path: Path): Task[Boolean]
  def deleteFolderT(user: User, path: Path): Task[Boolean]

  def getItemT(user: User, path: Path): Task[Option[RItem]]
  def getChildrenO(user: User, path: Path): Observable[RItem]
  def getDescendantsO(user: User, path: Path): Observable[RItem]

  def getByTagO(user: User, tag: String): Observable[Path]

  def getFilesByTagO(user: User, tag: String): Observable[Path]
  def getFoldersByTagO(user: User, tag: String): Observable[Path]

  def getByExtensionO(user: User, ext: String): Observable[Path]

  def canReadT(user: User, path: Path): Task[Boolean]
  def canWriteT(user: User, path: Path): Task[Boolean]
}

object Repository {
  /**
   * Being sealed, a match over RItem can be checked for exhaustiveness against RFile and RFolder.
   */
  sealed trait RItem {
    def path: Path
  }

  final case class RFile(
      path: Path,
      tags: Set[String],
      length: Long,
      lastModified: Long)
      extends RItem

  final case class RFolder(path: Path, tags: Set[String]) extends RItem

  /**
   * The field holds an Array, so the generated case-class equality compares bytes by reference,
   * not by content.
   */
  final case class FileData(path: Path, lastModified: Long, bytes: Array[Byte])
}
