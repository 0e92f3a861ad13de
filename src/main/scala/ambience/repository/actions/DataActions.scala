/*
 * Moves file bytes between repository folders on disk and HTTP clients: single-file and
 * zipped-folder downloads, uploads of single files and zip archives, and writes from a byte
 * stream. Download and DownloadZip build GravityResponse attachments directly. The upload and
 * write objects return an ActionResult through ActionHelper's ok and failure, and run their disk
 * work inside withWrite after the checks that need no access lookup. Size and extension limits
 * come from RepositoryModule's MaxFileSize and UploadExtensions, which the panels sent to the
 * client also use.
 */
package ambience
package repository
package actions

import ambience.api.Repository.RFile
import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.repository.RepositoryModel.ActionResult
import com.alvator.arch.{DataBytes, LoggingHelper2, MimeInfo, Path, enrichFile}
import com.alvator.gravity.Gravity.{BadRequestResponseT, Header, Headers, NotFoundResponse}
import com.alvator.gravity.Gravity.FileUploadItem
import com.alvator.gravity.GravityResponse
import com.alvator.gravity.GravityResponse.ContentDisposition
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.nio.file.Files
import java.util.zip.{ZipEntry, ZipInputStream, ZipOutputStream}

import ActionHelper._

object Download extends LoggingHelper2 {
  final case class Info(path: String)

  def apply(user: User, json: Json): Task[GravityResponse] =
    // A body without a string path fails to decode and gets a bad request before any disk access.
    json.as[Info].fold(_ => BadRequestResponseT("Missing `path`"), run(user, _))

  /** The file as an attachment; one the user may not read is not found. */
  def run(user: User, info: Info): Task[GravityResponse] = {
    val path = Path(info.path)
    // Every failure, a denied read as well as a missing file, gives the same not-found response.
    // The cause is only logged.
    DiskRepositoryAPI.readFileT(user, path)
      .map(bytes => attachment(path.name, MimeInfo.mimeType(path).value, bytes))
      .onErrorRecover { case ex => log.info(s"${user.name} download $path: $ex"); NotFoundResponse }
  }

  def attachment(name: String, mimeType: String, bytes: Array[Byte]): GravityResponse =
    GravityResponse(headers = Headers(Header.ContentType(mimeType), ContentDisposition.attachment(name)), body = DataBytes(bytes))
}

/** A folder with the files below it that the user may read, as one zip. */
object DownloadZip extends LoggingHelper2 {
  final case class Info(path: String)

  val panel: Panel = Panel(Nil)

  def apply(user: User, json: Json): Task[GravityResponse] =
    json.as[Info].fold(_ => BadRequestResponseT("Missing `path`"), run(user, _))

  def run(user: User, info: Info): Task[GravityResponse] = {
    val path = Path(info.path)
    // A folder the user may not read and a path that is not a folder both answer not found.
    DiskRepositoryAPI.canReadT(user, path).flatMap { canRead =>
      if (!canRead || !file(path).isDirectory) Task.now(NotFoundResponse)
      else DiskRepositoryAPI.getDescendantsO(user, path).collect { case f: RFile => f.path }.toListL.map { files =>
        // The whole archive is built in memory, so memory use grows with the readable files below
        // the folder.
        val bytes = new ByteArrayOutputStream()
        val zip   = new ZipOutputStream(bytes)
        files.foreach { p =>
          // Entry names are relative to the zipped folder. For path A/B, the file A/B/c/d.txt is
          // stored as c/d.txt.
          zip.putNextEntry(new ZipEntry(p.descend(path.segments.length).toRelativeString))
          zip.write(file(p).data)
          zip.closeEntry()
        }
        zip.close()
        log.info(s"${user.name} zipped ${files.length} files of $path")
        // The root has an empty path and no name of its own, hence repository.zip.
        Download.attachment(s"${if (path.isEmpty) "repository" else path.name}.zip", "application/zip", bytes.toByteArray)
      }
    }
  }
}

object Upload {
  /** A file posted into the folder at path. */
  final case class Request(file: FileUploadItem, path: Path, overwrite: Boolean)

  val panel: Panel = Panel(List(
    Panel.Item(Panel.File, "file", "File",
      Panel.FileSetup(maxSize = RepositoryModule.MaxFileSize, allowedExtensions = RepositoryModule.UploadExtensions.toSet).asJson),
    ambience.panel.PanelItem.checkbox("overwrite", "Overwrite", false)))

  def apply(user: User, request: Request): Task[ActionResult] = {
    // Only the last segment of the client's filename is used, so the upload goes into request.path
    // and no other folder.
    val name = baseName(request.file.filename)
    val path = request.path / name
    // Checks run in this order: name, extension, size, folder on disk, then write access. Only the
    // last needs a Task lookup.
    if (!validName(name)) Task.now(failure(s"Invalid file name: $name"))
    else if (!allowed(name)) Task.now(failure(s"Files of this type may not be uploaded: $name"))
    else if (request.file.length > RepositoryModule.MaxFileSize) Task.now(failure(s"$name is too large"))
    else if (!ActionHelper.file(request.path).isDirectory) Task.now(failure(s"No folder at ${request.path}"))
    else withWrite(user, request.path) {
      // An existing file is replaced only when overwrite is set.
      if (ActionHelper.file(path).exists && !request.overwrite) Task.now(failure(s"$path already exists"))
      else DiskRepositoryAPI.writeFileT(path, request.file.data.bytes).map(_ => ok(s"$name uploaded", Some(path)))
    }
  }

  /**
   * Splits on both / and \, so a\b/c.txt gives c.txt. A name made only of separators gives "",
   * which validName rejects.
   */
  def baseName(filename: String): String = filename.split("[/\\\\]").lastOption.getOrElse("").trim

  /** With no extensions configured, any file may be uploaded. */
  def allowed(name: String): Boolean =
    // Only the file's extension is lower-cased before the lookup. A name with no extension is
    // refused whenever a list is configured.
    RepositoryModule.UploadExtensions.isEmpty ||
      Path(name).extension.exists(ext => RepositoryModule.UploadExtensions.contains(ext.toLowerCase))
}

/** A zip unpacked into the folder at path; its folders are made, existing files kept unless overwrite. */
object UploadArchive {
  /**
   * Reuses Upload's panel with the file item relabelled and limited to zip files; the overwrite
   * checkbox stays.
   */
  val panel: Panel = Upload.panel.copy(items = Upload.panel.items.map(item =>
    if (item.id == "file") item.copy(label = "Zip Archive", setup = Panel.FileSetup(maxSize = RepositoryModule.MaxFileSize,
      allowedExtensions = Set("zip")).asJson) else item))

  def apply(user: User, request: Upload.Request): Task[ActionResult] =
    if (!ActionHelper.file(request.path).isDirectory) Task.now(failure(s"No folder at ${request.path}"))
    else withWrite(user, request.path) {
      AccessChecker.forT(user).map { checker =>
        // An entry goes only where the user may write: its nearest existing folder decides
        def writable(folder: Path): Boolean =
          // A folder not yet on disk is judged by its nearest existing ancestor. runSyncUnsafe
          // blocks for that check once per entry.
          if (ActionHelper.file(folder).isDirectory) checker.canWrite(folder).runSyncUnsafe() else writable(folder.parent)
        val zip = new ZipInputStream(new ByteArrayInputStream(request.file.data.bytes))
        // Folder entries are counted in neither total.
        var written, skipped = 0
        try {
          var entry = zip.getNextEntry
          // An empty stream, or one that is not a zip, has no first entry. The thrown error fails
          // the returned Task.
          if (entry == null) throw new RuntimeException(s"${request.file.filename} is not a zip archive")
          while (entry != null) {
            val path   = request.path / entry.getName
            val target = ActionHelper.file(path)
            // Entry names come from the archive, so every segment must pass validName (no "..", no
            // reserved names) and the target must lie under the repository root before anything is
            // made.
            val ok     = path.parts.forall(validName) && target.isChildOf(DiskRepositoryAPI.rootFolder) && writable(path.parent)
            if (ok && entry.isDirectory) target.mkdirs()
            else if (ok && Upload.allowed(path.name) && (request.overwrite || !target.exists)) {
              // Reads at most one byte past the limit, capped at Int.MaxValue for readNBytes. With
              // a limit of 10, an 11-byte read marks the entry as too large, and it is skipped.
              val bytes = zip.readNBytes(math.min(RepositoryModule.MaxFileSize.toLong + 1, Int.MaxValue.toLong).toInt)
              if (bytes.length > RepositoryModule.MaxFileSize) skipped += 1
              else {
                // Parent folders of a file entry are created even when the archive has no folder
                // entries for them.
                target.getParentFile.mkdirs()
                Files.write(target.toPath, bytes)
                written += 1
              }
            } else skipped += 1
            entry = zip.getNextEntry
          }
        } finally zip.close()
        // Three files written and one refused give "3 files unpacked into /X, 1 skipped".
        ok(s"$written files unpacked into ${request.path}${if (skipped > 0) s", $skipped skipped" else ""}", Some(request.path))
      }
    }
}

/** The bytes written to the file at path (made or replaced) in a folder the user may write. */
object WriteFile {
  def apply(user: User, path: Path, data: Observable[Array[Byte]]): Task[ActionResult] =
    // The empty path is the root and has no name, so it is refused here.
    if (path.isEmpty || !validName(path.name)) Task.now(failure(s"Invalid file name: $path"))
    else if (!ActionHelper.file(path.parent).isDirectory) Task.now(failure(s"No folder at ${path.parent}"))
    else withWrite(user, path.parent) {
      // No size or extension limit is applied here; the stream goes to writeFileT as it arrives.
      DiskRepositoryAPI.writeFileT(path, data).map(_ => ok(s"$path written", Some(path)))
    }
}
