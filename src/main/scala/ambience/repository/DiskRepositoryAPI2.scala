/*
 * Serves a file repository from a folder on local disk, resolving each Path against a root folder
 * read from configuration. Most operations come in pairs: the override taking a
 * RepositoryAccessChecker asks the checker first, then delegates to an unchecked variant that does
 * the disk work inside a lazily run monix Task. Names that isReserved matches are refused or
 * hidden at both levels. Listings and tag or extension searches are Observables that walk
 * directories recursively, in name order, from the root.
 */
package ambience
package repository

import java.io.{ByteArrayOutputStream, File}
import java.nio.file.Files

import ambience.api.Repository.{FileData, RFile, RFolder, RItem}
import ambience.api.{Repository2, RepositoryAccessChecker}
import ambience.module.UserDB
import com.alvator.arch.{Elixir, Path, enrichFile}
import com.typesafe.config.Config
import monix.eval.Task
import monix.reactive.Observable
import org.apache.commons.io.FileUtils

import scala.util.Try

object DiskRepositoryAPI2 extends Repository2 {

  /**
   * The leading dot makes isReserved match this name, so the file is hidden from listings and
   * blocked from reads and writes.
   */
  val ACLFilename: String = ".elx-acl.json"

  /**
   * Lazy, so the config lookup and its failure on a missing key happen on the first path
   * resolution rather than when the object loads.
   */
  lazy val rootFolder = {
    val config = Elixir.get[Config]
    new File(config.getString("ambience.repository.disk.root"))
  }

  /**
   * Only path.name is tested; listings also filter every directory entry by name in getChildren.
   */
  def isReserved(path: Path): Boolean = isReserved(path.name)

  // Hidden files and backup copies are never exposed through the repository
  def isReserved(filename: String): Boolean =
    // For example ".elx-acl.json", "notes.bak" and "draft.sos" are all reserved, while
    // "notes.bak.txt" is not.
    filename.startsWith(".") ||
      filename.endsWith(".bak") ||
      filename.endsWith(".sos")

  override def getAccessChecker(user: UserDB.User): Task[RepositoryAccessChecker] =
    AccessChecker.forT(user)

  override def getPrimedAccessChecker(user: UserDB.User): Task[RepositoryAccessChecker] =
    getAccessChecker(user)

  override def readFileDataT(checker: RepositoryAccessChecker, path: Path): Task[FileData] =
    for {
      canRead <- checker.canRead(path)
      // A denied read fails with the same not-found error as a missing file, so callers cannot
      // tell the two apart.
      data    <- if (canRead) readFileDataT(path) else Task.raiseError(fileNotFound(path))
    } yield data

  override def readOptFileDataT(checker: RepositoryAccessChecker, path: Path): Task[Option[FileData]] =
    for {
      canRead <- checker.canRead(path)
      // A denied read yields None, the same result as a missing file.
      data    <- if (canRead) readOptFileDataT(path) else Task.now(None)
    } yield data

  /**
   * A reserved path fails the Task, a path that is not a regular file gives None, and Try turns a
   * read error into None.
   */
  def readOptFileDataT(path: Path): Task[Option[FileData]] = Task {
    if (isReserved(path)) throw fileNotFound(path)
    else {
      val file = pathToFile(path)
      if (file.isFile)
        Try(FileData(path, file.lastModified, file.data)).toOption
      else None
    }
  }

  def readFileDataT(path: Path): Task[FileData] = Task {
    if (isReserved(path)) throw fileNotFound(path)
    else {
      val file = pathToFile(path)
      if (file.isFile)
        FileData(path, file.lastModified, file.data)
      else throw fileNotFound(path)
    }
  }

  override def readFileDataIfModifiedT(
      checker:      RepositoryAccessChecker,
      path:         Path,
      lastModified: Long
  ): Task[Option[FileData]] =
    for {
      canRead <- checker.canRead(path)
      ret     <- if (canRead) readFileDataIfModifiedT(path, lastModified) else Task.raiseError(fileNotFound(path))
    } yield ret

  /**
   * Compares timestamps for exact equality: with lastModified 1000 and a file stamped 1000 it
   * gives None, and with a file stamped 1200 it gives Some data carrying 1200. A missing file
   * fails the Task.
   */
  def readFileDataIfModifiedT(path: Path, lastModified: Long): Task[Option[FileData]] =
    Task {
      if (isReserved(path)) throw fileNotFound(path)
      else {
        val file = pathToFile(path)
        if (file.isFile) {
          if (file.lastModified == lastModified) None
          else Some(FileData(path, file.lastModified, file.data))
        } else throw fileNotFound(path)
      }
    }

  /**
   * The whole file is loaded into one array and emitted as a single element.
   */
  override def readFileO(checker: RepositoryAccessChecker, path: Path): Observable[Array[Byte]] =
    Observable.fromTask(readFileT(checker, path))

  def readFileO(path: Path): Observable[Array[Byte]] = Observable.fromTask(readFileT(path))

  override def readOptFileT(checker: RepositoryAccessChecker, path: Path): Task[Option[Array[Byte]]] =
    for {
      canRead <- checker.canRead(path)
      bytes   <- if (canRead) readOptFileT(path) else Task.now(None)
    } yield bytes

  override def readFileT(checker: RepositoryAccessChecker, path: Path): Task[Array[Byte]] =
    for {
      canRead <- checker.canRead(path)
      bytes   <- if (canRead) readFileT(path) else Task.raiseError(fileNotFound(path))
    } yield bytes

  def readFileT(path: Path): Task[Array[Byte]] = Task {
    if (isReserved(path)) throw fileNotFound(path)
    else {
      val file = pathToFile(path)
      if (file.isFile) file.data
      else throw fileNotFound(path)
    }
  }

  /**
   * Unlike readOptFileDataT, a reserved path gives None here instead of failing.
   */
  def readOptFileT(path: Path): Task[Option[Array[Byte]]] = Task {
    if (isReserved(path)) None
    else {
      val file = pathToFile(path)
      if (file.isFile)
        Try(file.data).toOption
      else None
    }
  }

  override def writeFileT(checker: RepositoryAccessChecker, path: Path, data: Array[Byte]): Task[Unit] =
    for {
      canWrite <- checker.canWrite(path)
      // A write denial raises its own error, unlike reads, which report not found.
      _        <- if (canWrite) writeFileT(path, data) else Task.raiseError(new RuntimeException(s"Write not permitted: ${path.toString}"))
    } yield ()

  def writeFileT(path: Path, data: Array[Byte]): Task[Unit] =
    Task {
      // A write to a reserved path completes without writing and without an error.
      if (!isReserved(path)) {
        val file = pathToFile(path)
        // Creates any missing parent folders, ignoring the result. Files.write then creates the
        // file or truncates an existing one.
        file.getParentFile.mkdirs()
        val _ = Files.write(file.toPath, data)
      }
    }

  override def writeFileT(checker: RepositoryAccessChecker, path: Path, data: Observable[Array[Byte]]): Task[Unit] =
    for {
      canWrite <- checker.canWrite(path)
      _        <- if (canWrite) writeFileT(path, data) else Task.raiseError(new RuntimeException(s"Write not permitted: ${path.toString}"))
    } yield ()

  def writeFileT(path: Path, data: Observable[Array[Byte]]): Task[Unit] =
    // The whole stream is buffered in memory before anything is written.
    bytesBuilder(data).flatMap(bytes => writeFileT(path, bytes))

  override def createFolderT(checker: RepositoryAccessChecker, path: Path): Task[Boolean] =
    for {
      canWrite <- checker.canWrite(path)
      ret      <- if (canWrite) createFolderT(path) else Task.now(false)
    } yield ret

  def createFolderT(path: Path): Task[Boolean] =
    // Reserved paths give false without touching the disk.
    if (isReserved(path)) Task.now(false) else doCreateFolderT(path)

  /**
   * Does not check for reserved names, so callers must. mkdirs returns false when the folder
   * already exists, and a regular file at the path raises an error.
   */
  def doCreateFolderT(path: Path): Task[Boolean] = Task {
    val folder = pathToFile(path)
    if (folder.isFile) throw new RuntimeException(s"Folder $path already exists as a file")
    else folder.mkdirs()
  }

  /**
   * Same logic as doCreateFolderT, but it runs immediately on the calling thread.
   */
  def doCreateFolder(path: Path): Boolean = {
    val folder = pathToFile(path)
    if (folder.isFile) throw new RuntimeException(s"Folder $path already exists as a file")
    else folder.mkdirs()
  }

  override def deleteFileT(checker: RepositoryAccessChecker, path: Path): Task[Boolean] =
    for {
      canWrite <- checker.canWrite(path)
      ret      <- if (canWrite) deleteFileT(path) else Task.now(false)
    } yield ret

  /**
   * Only regular files are deleted; a directory or a missing path gives false.
   */
  def deleteFileT(path: Path): Task[Boolean] = Task {
    if (isReserved(path)) false
    else {
      val file = pathToFile(path)
      if (file.isFile) file.delete()
      else false
    }
  }

  override def deleteFolderT(checker: RepositoryAccessChecker, path: Path): Task[Boolean] =
    for {
      canWrite <- checker.canWrite(path)
      ret      <- if (canWrite) deleteFolderT(path) else Task.now(false)
    } yield ret

  /**
   * Deletes recursively, including any reserved files inside the folder. An I/O failure fails the
   * Task instead of returning false.
   */
  def deleteFolderT(path: Path): Task[Boolean] = Task {
    if (isReserved(path)) false
    else {
      val file = pathToFile(path)
      if (file.isDirectory) {
        FileUtils.deleteDirectory(file)
        true
      } else false
    }
  }

  override def getItemT(checker: RepositoryAccessChecker, path: Path): Task[Option[RItem]] =
    for {
      canRead <- checker.canRead(path)
      ret     <- if (canRead) getItemT(path) else Task.now(Option.empty[RItem])
    } yield ret

  /**
   * exists matches both files and folders, so either kind becomes an RItem.
   */
  def getItemT(path: Path): Task[Option[RItem]] = Task {
    if (isReserved(path)) None
    else {
      val file = pathToFile(path)
      if (file.exists) Some(toRItem(path, file))
      else None
    }
  }

  /**
   * toRItem gives the tags EditTags keeps per folder, so tag lookups walk the tree the checker may read.
   */
  override def getByTagO(checker: RepositoryAccessChecker, tag: String): Observable[Path] = getItemByTagO(checker, tag).map(_.path)

  override def getFilesByTagO(checker: RepositoryAccessChecker, tag: String): Observable[Path] = getFileItemsByTagO(checker, tag).map(_.path)

  override def getFoldersByTagO(checker: RepositoryAccessChecker, tag: String): Observable[Path] = getFolderItemsByTagO(checker, tag).map(_.path)

  override def getFileItemsByTagO(ac: RepositoryAccessChecker, tag: String): Observable[RItem] = getItemByTagO(ac, tag).collect { case f: RFile => f }

  override def getFolderItemsByTagO(ac: RepositoryAccessChecker, tag: String): Observable[RItem] = getItemByTagO(ac, tag).collect { case f: RFolder => f }

  /**
   * Every query walks the whole readable tree from the root, so its cost grows with the size of
   * the repository.
   */
  override def getItemByTagO(ac: RepositoryAccessChecker, tag: String): Observable[RItem] =
    getDescendantsO(ac, Path(Nil)).filter {
      case f: RFile   => f.tags.contains(tag)
      case f: RFolder => f.tags.contains(tag)
    }

  override def getByExtensionO(checker: RepositoryAccessChecker, ext: String): Observable[Path] =
    for {
      // Walks the tree unchecked, then keeps only the paths the checker allows.
      path <- getByExtensionO(ext)
      ret  <- canReadO(checker, path)
    } yield ret

  def getByExtensionO(ext: String): Observable[Path] =
    getDescendantsO(Path(Nil))
      .collect { case rFile: RFile => rFile }
      .filter(_.path.extension.contains(ext))
      .map(_.path)

  override def getChildrenO(checker: RepositoryAccessChecker, path: Path): Observable[RItem] =
    for {
      child <- getChildrenO(path)
      item  <- canReadO(checker, child)
    } yield item

  /**
   * A path that is not a directory yields an empty stream, so calling this on a file is harmless.
   */
  def getChildrenO(path: Path): Observable[RItem] =
    for {
      parent <- Observable(pathToFile(path))
      child  <- getChildren(parent)
      item   <- Observable.now(toRItem(path / child.getName, child))
    } yield item

  override def getDescendantsO(checker: RepositoryAccessChecker, path: Path): Observable[RItem] =
    for {
      child         <- getChildrenO(checker, path)
      // Depth first and pre-order: each child is emitted before its subtree, e.g. a, a/x, b. The
      // recursion starts from checked children only, so an unreadable folder's subtree is never
      // visited.
      possibleItems <- Observable.now(child) ++ getDescendantsO(checker, child.path)
      item          <- canReadO(checker, possibleItems)
    } yield item

  def getDescendantsO(path: Path): Observable[RItem] =
    for {
      child <- getChildrenO(path)
      item  <- Observable.now(child) ++ getDescendantsO(child.path)
    } yield item

  override def canReadT(checker: RepositoryAccessChecker, path: Path): Task[Boolean] =
    // Reserved paths are refused before the checker is consulted.
    if (isReserved(path)) Task.now(false) else checker.canRead(path)

  /**
   * Unchecked variants apply only the reserved-name rule.
   */
  def canReadT(path: Path): Task[Boolean] = Task.now(!isReserved(path))

  override def canWriteT(checker: RepositoryAccessChecker, path: Path): Task[Boolean] =
    if (isReserved(path)) Task.now(false) else checker.canWrite(path)

  def canWriteT(path: Path): Task[Boolean] = Task.now(!isReserved(path))

  /**
   * The relative string is resolved under rootFolder, so every operation stays relative to the
   * configured root.
   */
  def pathToFile(path: Path): File = new File(rootFolder, path.toRelativeString)

  def pathToFileHandle(path: Path): FileHandle = FileHandle(path, new File(rootFolder, path.toRelativeString))

  private def getChildren(parent: File): Observable[File] =
    if (parent.isDirectory)
      // Sorting by name gives listings and tree walks a stable order.
      Observable
        .fromIterable(parent.listFiles().sortBy(_.getName))
        .filterNot(f => isReserved(f.getName))
    else Observable.empty

  private def toRItem(path: Path, file: File): RItem =
    if (file.isFile)
      // Tags are loaded for both files and folders, so tag searches match either kind.
      RFile(path, actions.EditTags.load(path), file.length(), file.lastModified())
    else RFolder(path, actions.EditTags.load(path))

  private def bytesBuilder(o: Observable[Array[Byte]]): Task[Array[Byte]] =
    // Chunks [1,2] and [3] become [1,2,3]. A single chunk is returned as is without a copy, and an
    // empty stream gives an empty array, so writing it creates an empty file.
    o.toListL
      .map {
        case Nil         => Array.emptyByteArray
        case head :: Nil => head
        case list =>
          val baos = new ByteArrayOutputStream()
          list.foreach(bytes => baos.write(bytes))
          baos.toByteArray
      }

  private def canReadO(checker: RepositoryAccessChecker, path: Path): Observable[Path] =
    // Emits the path once when readable; a denial or a reserved path gives an empty stream, so
    // for-comprehensions drop the item.
    if (isReserved(path)) Observable.empty
    else
      Observable
        .fromTask(checker.canRead(path))
        .filter(_ == true)
        .map(_ => path)

  private def canReadO(checker: RepositoryAccessChecker, rItem: RItem): Observable[RItem] =
    if (isReserved(rItem.path)) Observable.empty
    else
      Observable
        .fromTask(checker.canRead(rItem.path))
        .filter(_ == true)
        .map(_ => rItem)

  /**
   * The one error used for missing files, reserved paths and denied reads.
   */
  private def fileNotFound(path: Path) = new RuntimeException(s"File not found: ${path.toString}")

}
