/*
 * Offers the same kinds of repository operations, but each takes a RepositoryAccessChecker in
 * place of a User. A caller first obtains a checker through getAccessChecker or
 * getPrimedAccessChecker, both wrapped in Task. It then passes that one checker to every read,
 * write, listing and permission call. Next to the path-only tag queries, this trait adds variants
 * that return whole RItem values.
 */
package ambience.api

import ambience.api.Repository.{FileData, RItem}
import ambience.module.UserDB.User
import com.alvator.arch.Path
import monix.eval.Task
import monix.reactive.Observable

trait Repository2 {
  def getAccessChecker(user: User): Task[RepositoryAccessChecker]
  def getPrimedAccessChecker(user: User): Task[RepositoryAccessChecker]

  /**
   * Permission queries take the checker rather than a user, so one checker built up front can
   * serve checks on many paths.
   */
  def canReadT(ac: RepositoryAccessChecker, path: Path): Task[Boolean]
  def canWriteT(ac: RepositoryAccessChecker, path: Path): Task[Boolean]

  def createFolderT(ac: RepositoryAccessChecker, path: Path): Task[Boolean]
  def deleteFileT(ac: RepositoryAccessChecker, path: Path): Task[Boolean]
  def deleteFolderT(ac: RepositoryAccessChecker, path: Path): Task[Boolean]

  def getByExtensionO(ac: RepositoryAccessChecker,
                      ext: String): Observable[Path]
  def getByTagO(ac: RepositoryAccessChecker, tag: String): Observable[Path]

  /**
   * Returning RItem rather than Path means each match carries its tags, and for files its length
   * and lastModified, so no separate getItemT lookup per path is needed.
   */
  def getItemByTagO(ac: RepositoryAccessChecker,
                    tag: String): Observable[RItem]

  def getChildrenO(ac: RepositoryAccessChecker,
                   path: Path): Observable[RItem]
  def getDescendantsO(ac: RepositoryAccessChecker,
                      path: Path): Observable[RItem]

  def getFilesByTagO(ac: RepositoryAccessChecker,
                     tag: String): Observable[Path]
  def getFoldersByTagO(ac: RepositoryAccessChecker,
                       tag: String): Observable[Path]
  def getFileItemsByTagO(ac: RepositoryAccessChecker,
                         tag: String): Observable[RItem]
  def getFolderItemsByTagO(ac: RepositoryAccessChecker,
                           tag: String): Observable[RItem]

  /**
   * The Option result lets an absent path be expressed as None instead of a failed Task.
   */
  def getItemT(ac: RepositoryAccessChecker, path: Path): Task[Option[RItem]]

  def readFileDataIfModifiedT(
      ac: RepositoryAccessChecker,
      path: Path,
      lastModified: Long): Task[Option[FileData]]

  def readFileDataT(ac: RepositoryAccessChecker, path: Path): Task[FileData]
  def readFileO(ac: RepositoryAccessChecker,
                path: Path): Observable[Array[Byte]]
  def readFileT(ac: RepositoryAccessChecker, path: Path): Task[Array[Byte]]

  def readOptFileDataT(ac: RepositoryAccessChecker,
                       path: Path): Task[Option[FileData]]

  def readOptFileT(ac: RepositoryAccessChecker,
                   path: Path): Task[Option[Array[Byte]]]

  def writeFileT(ac: RepositoryAccessChecker,
                 path: Path,
                 data: Array[Byte]): Task[Unit]

  /**
   * This overload writes content supplied as a stream of byte chunks rather than a single array.
   */
  def writeFileT(ac: RepositoryAccessChecker,
                 path: Path,
                 data: Observable[Array[Byte]]): Task[Unit]
}
