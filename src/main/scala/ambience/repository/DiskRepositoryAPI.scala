/*
 * Serves a repository of files stored under a configured root folder, turning each Path into a
 * file below that root and reading, writing, creating, deleting and listing through monix Tasks
 * and Observables. Most operations come in pairs: the variant taking a User builds an
 * AccessChecker, asks canRead or canWrite, and only then delegates to the path-only variant that
 * touches the disk. Names starting with a dot or ending in .bak or .sos are reserved and are
 * hidden from reads, listings, writes and deletes. Listings walk folders recursively in name order
 * and attach the tags that EditTags loads for each item.
 */
package ambience
package repository

import java.io.{ByteArrayOutputStream, File}
import java.nio.file.Files

import scala.util._

import com.alvator.arch._

import monix.eval.Task
import monix.reactive.Observable
import org.apache.commons.io.FileUtils
import api._
import Repository._
import module._
import UserDB.User

object DiskRepositoryAPI extends Repository {

  /**
   * Starts with a dot, so isReserved hides this file from every read, write and listing.
   */
  val ACLFilename = ".elx-acl.json"

  /**
   * Lazy, so the config key is only read on first use; every Path is then resolved against this
   * folder by pathToFile.
   */
  lazy val rootFolder = new File(Elixir.get[com.typesafe.config.Config].getString("ambience.repository.disk.root"))

  /**
   * Only path.name is tested, through the String overload below.
   */
  def isReserved(path: Path): Boolean = isReserved(path.name)
  def isReserved(filename: String): Boolean =
    // For example ".elx-acl.json" and "notes.bak" are reserved, while "notes.txt" is not.
    filename.startsWith(".") || filename.endsWith(".bak") || filename.endsWith(".sos")

  // read
  def readFileDataT(user: User, path: Path): Task[FileData] =
    // A denied read fails with the same not-found error as a missing file, so the caller cannot
    // tell the two apart.
    for {
      checker <- AccessChecker.forT(user)
      canRead <- checker.canRead(path)
      data    <- if (canRead) readFileDataT(path) else Task.raiseError(fileNotFound(path))
    } yield data

  def readOptFileDataT(user: User, path: Path): Task[Option[FileData]] =
    for {
      checker <- AccessChecker.forT(user)
      canRead <- checker.canRead(path)
      // Unlike readFileDataT, a denied read gives None rather than an error.
      data    <- if (canRead) readOptFileDataT(path) else Task.now(None)
    } yield data

  def readOptFileDataT(path: Path): Task[Option[FileData]] = Task {
    // A reserved path fails the Task here, while readOptFileT answers None for the same case.
    if (isReserved(path)) throw fileNotFound(path)
    val file = pathToFile(path)
    if (file.isFile) {
      // Any exception while reading the content becomes None instead of a failed Task.
      Try(FileData(path, file.lastModified, file.data)).toOption
    }
    else None
  }

  def readFileDataT(path: Path): Task[FileData] = Task {
    if (isReserved(path)) throw fileNotFound(path)
    val file = pathToFile(path)
    if (file.isFile) FileData(path, file.lastModified, file.data)
    else throw fileNotFound(path)
  }

  def readFileDataIfModifiedT(user: User, path: Path, lastModified: Long): Task[Option[FileData]] =
    for {
      checker <- AccessChecker.forT(user)
      canRead <- checker.canRead(path)
      ret     <- if (canRead) readFileDataIfModifiedT(path, lastModified) else Task.raiseError(fileNotFound(path))
    } yield ret

  def readFileDataIfModifiedT(path: Path, lastModified: Long): Task[Option[FileData]] = Task {
    if (isReserved(path)) throw fileNotFound(path)
    val file = pathToFile(path)
    if (file.isFile) {
      // Exact equality: if the caller holds 1000 and the file's time is 1000 the result is None;
      // if the file now says 1200, the full data comes back with 1200.
      if (file.lastModified == lastModified) None
      else Some(FileData(path, file.lastModified, file.data))
    }
    else throw fileNotFound(path)
  }

  def readFileO(user: User, path: Path): Observable[Array[Byte]] =
    // Emits the whole file as a single array, then completes.
    Observable.fromTask(readFileT(user, path))

  def readFileO(path: Path): Observable[Array[Byte]] =
    Observable.fromTask(readFileT(path))

  def readOptFileT(user: User, path: Path): Task[Option[Array[Byte]]] =
    for {
      checker <- AccessChecker.forT(user)
      canRead <- checker.canRead(path)
      bytes   <- if (canRead) readOptFileT(path) else Task.now(None)
    } yield bytes

  def readFileT(user: User, path: Path): Task[Array[Byte]] =
    for {
      checker <- AccessChecker.forT(user)
      canRead <- checker.canRead(path)
      bytes   <- if (canRead) readFileT(path) else Task.raiseError(fileNotFound(path))
    } yield bytes

  def readFileT(path: Path): Task[Array[Byte]] = Task {
    if (isReserved(path)) throw fileNotFound(path)
    val file = pathToFile(path)
    if (file.isFile) file.data
    else throw fileNotFound(path)
  }

  def readOptFileT(path: Path): Task[Option[Array[Byte]]] = Task {
    // Reserved and missing paths both give None, never an error.
    if (isReserved(path)) None
    else {
      val file = pathToFile(path)
      if (file.isFile) Try(file.data).toOption
      else None
    }
  }

  // write
  def writeFileT(user: User, path: Path, data: Array[Byte]): Task[Unit] =
    for {
      checker  <- AccessChecker.forT(user)
      canWrite <- checker.canWrite(path)
      // A denied write raises an error, while denied creates and deletes below answer false.
      _        <- if (canWrite) writeFileT(path, data) else Task.raiseError(new RuntimeException(s"Write not permitted: ${path.toString}"))
    } yield ()

  def writeFileT(path: Path, data: Array[Byte]): Task[Unit] = Task {
    // A write to a reserved path is skipped without error, so the Task still succeeds.
    if (!isReserved(path)) {
      val file = pathToFile(path)
      // Missing parent folders are created first; Files.write then creates the file or overwrites
      // its contents.
      file.getParentFile.mkdirs()
      Files.write(file.toPath, data)
    }
  }

  def writeFileT(user: User, path: Path, data: Observable[Array[Byte]]): Task[Unit] =
    for {
      checker  <- AccessChecker.forT(user)
      canWrite <- checker.canWrite(path)
      _        <- if (canWrite) writeFileT(path, data) else Task.raiseError(new RuntimeException(s"Write not permitted: ${path.toString}"))
    } yield ()

  def writeFileT(path: Path, data: Observable[Array[Byte]]): Task[Unit] =
    // The whole stream is gathered in memory before anything is written.
    bytesBuilder(data).flatMap(bytes ⇒ writeFileT(path, bytes))

  def createFolderT(user: User, path: Path): Task[Boolean] =
    for {
      checker  <- AccessChecker.forT(user)
      canWrite <- checker.canWrite(path)
      ret      <- if (canWrite) createFolderT(path) else Task.now(false)}
    yield ret

  def createFolderT(path: Path): Task[Boolean] = {
    if (isReserved(path)) Task.now(false)
    else doCreateFolderT(path)
  }

  /**
   * Has no reserved-name check, so callers must apply it, as createFolderT does.
   */
  def doCreateFolderT(path: Path): Task[Boolean] = Task {
    val folder = pathToFile(path)
    if (folder.isFile) throw new RuntimeException(s"Folder $path already exists as a file")
    // Returns false when the folder already exists, as well as when it cannot be made.
    folder.mkdirs()
  }

  /**
   * Same steps as doCreateFolderT but runs at once instead of inside a Task.
   */
  def doCreateFolder(path: Path): Boolean = {
    val folder = pathToFile(path)
    if (folder.isFile) throw new RuntimeException(s"Folder $path already exists as a file")
    folder.mkdirs()
  }

  // delete
  def deleteFileT(user: User, path: Path): Task[Boolean] =
    for {
      checker  <- AccessChecker.forT(user)
      canWrite <- checker.canWrite(path)
      ret      <- if (canWrite) deleteFileT(path) else Task.now(false)}
    yield ret

  def deleteFileT(path: Path): Task[Boolean] = Task {
    if (isReserved(path)) false
    else {
      val file = pathToFile(path)
      // Only regular files are deleted; a folder or missing path gives false.
      if (file.isFile) file.delete else false
    }
  }

  def deleteFolderT(user: User, path: Path): Task[Boolean] =
    for {
      checker  <- AccessChecker.forT(user)
      canWrite <- checker.canWrite(path)
      ret      <- if (canWrite) deleteFolderT(path) else Task.now(false)}
    yield ret

  def deleteFolderT(path: Path): Task[Boolean] = Task {
    if (isReserved(path)) false
    else {
      val file = pathToFile(path)
      // Removes the folder together with everything inside it.
      if (file.isDirectory) { FileUtils.deleteDirectory(file); true}
      else false
    }
  }

  // get
  override def getItemT(user: User, path: Path): Task[Option[RItem]] =
    for {
      checker <- AccessChecker.forT(user)
      canRead <- checker.canRead(path)
      ret     <- if (canRead) getItemT(path) else Task.now(None)
    } yield ret

  def getItemT(path: Path): Task[Option[RItem]] = Task {
    if (isReserved(path)) None
    else {
      val file = pathToFile(path)
      // exists holds for files and folders alike; toRItem picks the item type.
      if (file.exists) Some(toRItem(path, file)) else None
    }
  }

  /**
   * Tags are kept per folder (EditTags), so tag queries walk the tree the user may read.
   */
  def getByTagO(user: User, tag: String): Observable[Path] = getFilesByTagO(user, tag) ++ getFoldersByTagO(user, tag)

  /**
   * Walks the whole readable tree from the root, loading tags for each item, so the cost grows
   * with the tree size.
   */
  def getFilesByTagO(user: User, tag: String): Observable[Path] = getDescendantsO(user, Path(Nil)).collect { case f: RFile if f.tags.contains(tag) => f.path }

  /**
   * Runs a second full walk of the tree, separate from the one for files.
   */
  def getFoldersByTagO(user: User, tag: String): Observable[Path] = getDescendantsO(user, Path(Nil)).collect { case f: RFolder if f.tags.contains(tag) => f.path }

  def getByExtensionO(user: User, ext: String): Observable[Path] =
    for {
      // One checker is built for the stream and reused for every matching path.
      checker <- Observable.fromTask(AccessChecker.forT(user))
      path    <- getByExtensionO(ext)
      p       <- canReadO(checker, path)
    } yield p

  def getByExtensionO(ext: String): Observable[Path] =
    getDescendantsO(Path(Nil))
      .collect { case f: RFile ⇒ f }
      .filter(_.path.extension.contains(ext))
      .map(_.path)

  def getChildrenO(user: User, path: Path): Observable[RItem] =
    for {
      checker  <- Observable.fromTask(AccessChecker.forT(user))
      child    <- getChildrenO(path)
      item     <- canReadO(checker, child)
    } yield item

  def getChildrenO(path: Path): Observable[RItem] =
    for {
      // A single parent whose children are listed; a non-folder yields no children.
      parent <- Observable(pathToFile(path))
      child  <- getChildren(parent)
      item   <- Observable.now(toRItem(path / child.getName, child))
    } yield item

  def getDescendantsO(user: User, path: Path): Observable[RItem] =
    for {
      checker       <- Observable.fromTask(AccessChecker.forT(user))
      child         <- getChildrenO(user, path)
      // Each child is emitted before its own descendants, giving a depth-first pre-order. Only
      // children that passed the read check at the previous level are descended into, so the
      // contents of an unreadable folder are never walked.
      possibleItem  <- Observable.now(child) ++ getDescendantsO(user, child.path)
      item          <- canReadO(checker, possibleItem)
    } yield item

  def getDescendantsO(path: Path): Observable[RItem] =
    for {
      child <- getChildrenO(path)
      item  <- Observable.now(child) ++ getDescendantsO(child.path)
    } yield item

  def canReadT(user: User, path: Path): Task[Boolean] =
    // Reserved paths are refused before any checker is built.
    if (isReserved(path)) Task.now(false)
    else AccessChecker.forT(user).flatMap(_.canRead(path))

  /**
   * With no user, only the reserved-name rule applies.
   */
  def canReadT(path: Path): Task[Boolean] = Task.now(!isReserved(path))

  def canWriteT(user: User, path: Path): Task[Boolean] =
    if (isReserved(path)) Task.now(false)
    else AccessChecker.forT(user).flatMap(_.canWrite(path))

  def canWriteT(path: Path): Task[Boolean] = Task.now(!isReserved(path))

  def pathToFile(path: Path): File = new File(rootFolder, path.toRelativeString)

  def pathToFileHandle(path: Path): FileHandle = FileHandle(path, new File(rootFolder, path.toRelativeString))

  // HELPERS
  private def getChildren(parent: File): Observable[File] =
    if (parent.isDirectory)
      // Sorting by name makes listing order stable across calls; reserved names are dropped.
      Observable.fromIterable(parent.listFiles.sortBy(_.getName)).filterNot(f ⇒ isReserved(f.getName))
    else
      Observable.empty

  private def toRItem(path: Path, file: File): RItem =
    // Anything that is not a regular file is reported as a folder. Tags are those EditTags keeps.
    if (file.isFile) RFile(path, actions.EditTags.load(path), file.length, file.lastModified) else RFolder(path, actions.EditTags.load(path))

  private def bytesBuilder(o: Observable[Array[Byte]]): Task[Array[Byte]] =
    // Zero or one chunk is returned without copying; chunks of 2, 3 and 4 bytes are joined in
    // order into one 9-byte array.
    o.toListL.map {
      case Nil         ⇒ Array.emptyByteArray
      case head :: Nil ⇒ head
      case bytesList   ⇒
        val baos = new ByteArrayOutputStream()
        bytesList foreach baos.write
        baos.toByteArray
    }

  private def canReadO(checker: RepositoryAccessChecker, path: Path): Observable[Path] =
    // Emits the path once if readable and nothing otherwise; reserved paths skip the checker
    // entirely.
    if (isReserved(path)) Observable.empty
    else Observable.fromTask(checker.canRead(path))
      .filter(_ == true)
      .map(_ ⇒ path)

  /**
   * Same rule as the Path overload, but passes the whole item through.
   */
  private def canReadO(checker: RepositoryAccessChecker, rItem: RItem): Observable[RItem] =
    if (isReserved(rItem.path)) Observable.empty
    else Observable.fromTask(checker.canRead(rItem.path))
      .filter(_ == true)
      .map(_ ⇒ rItem)

  /**
   * Shared by missing, reserved and denied reads alike.
   */
  private def fileNotFound(path: Path) = new RuntimeException(s"File not found: ${path.toString}")
}
