/*
 * Adds, copies, moves, renames and deletes folders, and holds the Transfer logic that the file
 * actions in the same package also call. Each action decodes its JSON through ActionHelper.run and
 * checks paths on disk. It then does its disk change inside withWrite or withReadWrite, so access
 * is looked up only for requests that pass those checks. Moves and renames carry an item's tags
 * along through EditTags.moved. The returned path tells the client which item to show next.
 */
package ambience
package repository
package actions

import ambience.api.Repository.{RFile, RFolder}
import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.repository.PanelExtras.{DeleteWarningSetup, MultiFileDeleteSetup}
import ambience.repository.RepositoryModel.ActionResult
import com.alvator.arch.Path
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import org.apache.commons.io.FileUtils

import java.io.{File, FileFilter}
import java.nio.file.Files

import ActionHelper._

/** The JSON the actions are posted: the selected item's path and the fields of the action's panel. */
final case class PathInfo(path: String)
/**
 * The name typed into a nameText panel, whose field id is name.
 */
final case class NameInfo(path: String, name: String)
/**
 * The folder picked in the folderChooser panel, whose field id is target.
 */
final case class TargetInfo(path: String, target: String)

object AddFolder {
  val panel: Panel = nameText("Folder Name", "")

  def apply(user: User, json: Json): Task[ActionResult] =
    run[NameInfo](json) { info =>
      val parent = Path(info.path)
      // The name is trimmed here and validName also trims, so " x " makes folder x.
      val path   = parent / info.name.trim
      if (!validName(info.name)) Task.now(failure(s"Invalid folder name: ${info.name}"))
      else withWrite(user, parent) {
        // Existence is checked only after write access is confirmed, in the same task that creates
        // the folder.
        if (file(path).exists) Task.now(failure(s"$path already exists"))
        else doRun(path).map(_ => ok(s"Folder $path added", Some(path)))
      }
    }

  def doRun(path: Path): Task[Boolean] = DiskRepositoryAPI.createFolderT(path)
}

/** Copy and move of folders and files: the item goes into the target folder under its own name. */
private[actions] object Transfer {
  /**
   * Keeps reserved files, such as the tags file, out of folder copies.
   */
  private val notReserved: FileFilter = f => !DiskRepositoryAPI.isReserved(f.getName)

  def apply(user: User, json: Json, folder: Boolean, move: Boolean): Task[ActionResult] =
    run[TargetInfo](json) { info =>
      val from = Path(info.path)
      // The item keeps its own name: moving A/x to target B gives B/x.
      val to   = Path(info.target) / from.name
      val src  = file(from)
      if (from.isEmpty || (if (folder) !src.isDirectory else !src.isFile)) Task.now(failure(s"Not found: $from"))
      else if (to.startsWith(from)) Task.now(failure(s"Cannot put $from inside itself"))
      else if (!file(Path(info.target)).isDirectory) Task.now(failure(s"No folder at ${info.target}"))
      else {
        // A folder is copied with only the items below it that the user may read; a move or a file copy reads none
        val readableT =
          // Descendants are listed for the user, so this set holds only the items that user may
          // read. copyDirectory's filter skips everything else, including whole unreadable
          // subfolders.
          if (folder && !move) DiskRepositoryAPI.getDescendantsO(user, from).map(item => file(item.path)).toListL.map(_.toSet)
          else Task.now(Set.empty[File])
        // Defined as a def and passed by name, so it runs only once the access wrapper lets it.
        def transfer = readableT.map { readable =>
          val dest = file(to)
          // An existing item at the target is never replaced.
          if (dest.exists) failure(s"$to already exists")
          else {
            // After the disk move, the item's tags entry moves from the old folder's tags file to
            // the new one.
            if (move) { Files.move(src.toPath, dest.toPath); EditTags.moved(from, to) }
            else if (folder) FileUtils.copyDirectory(src, dest, f => notReserved.accept(f) && readable.contains(f))
            else FileUtils.copyFile(src, dest)
            ok(s"$from ${if (move) "moved" else "copied"} to $to", Some(to))
          }
        }
        // A move needs write access to both the item and the target folder. A copy needs read
        // access to the item and write access to the target.
        if (move) withWrite(user, from, Path(info.target))(transfer) else withReadWrite(user, from, Path(info.target))(transfer)
      }
    }

  def rename(user: User, json: Json, folder: Boolean): Task[ActionResult] =
    run[NameInfo](json) { info =>
      val from = Path(info.path)
      // A rename stays in the same folder; only the last segment changes.
      val to   = from.parent / info.name.trim
      val src  = file(from)
      if (from.isEmpty || (if (folder) !src.isDirectory else !src.isFile)) Task.now(failure(s"Not found: $from"))
      else if (!validName(info.name)) Task.now(failure(s"Invalid name: ${info.name}"))
      else withWrite(user, from) {
        Task {
          if (file(to).exists) failure(s"$to already exists")
          else { Files.move(src.toPath, file(to).toPath); EditTags.moved(from, to); ok(s"$from renamed to $to", Some(to)) }
        }
      }
    }
}

object CopyFolder {
  def panel(path: Path): Panel = folderChooser("Copy To", path.parent)
  def apply(user: User, json: Json): Task[ActionResult] = Transfer(user, json, folder = true, move = false)
}

object MoveFolder {
  def panel(user: User): Panel = folderChooser("Move To", Path("/User") / user.name)
  def apply(user: User, json: Json): Task[ActionResult] = Transfer(user, json, folder = true, move = true)
}

object RenameFolder {
  def panel(name: String): Panel = nameText("New Name", name)
  def apply(user: User, json: Json): Task[ActionResult] = Transfer.rename(user, json, folder = true)
}

object DeleteFolder {
  def panel(path: Path): Panel =
    Panel(List(Panel.Item(PanelExtras.DeleteWarning, "warning", "", DeleteWarningSetup(path.toString).asJson)))

  def apply(user: User, json: Json): Task[ActionResult] =
    run[PathInfo](json) { info =>
      val path = Path(info.path)
      // The root has an empty path and is never deleted.
      if (path.isEmpty || !file(path).isDirectory) Task.now(failure(s"No folder at $path"))
      else withWrite(user, path) {
        DiskRepositoryAPI.deleteFolderT(path).map(done =>
          if (done) ok(s"Folder $path deleted", Some(path.parent)) else failure(s"Folder $path not deleted"))
      }
    }

  /** What deleting the folder takes with it. */
  def getDeleteWarning(path: Path): Task[String] =
    // Counts the files and folders listed below the path; an empty listing gets its own message.
    DiskRepositoryAPI.getDescendantsO(path).toListL.map { items =>
      val files   = items.count(_.isInstanceOf[RFile])
      val folders = items.count(_.isInstanceOf[RFolder])
      if (items.isEmpty) s"The folder $path is empty."
      else s"Deleting $path also deletes the $files files and $folders folders it holds."
    }
}

object DeleteMultiFiles {
  final case class Info(path: String, files: List[String])

  def panel(path: Path): Panel =
    Panel(List(Panel.Item(PanelExtras.MultiFileDelete, "files", "Files", MultiFileDeleteSetup(path.toString).asJson)))

  def apply(user: User, json: Json): Task[ActionResult] =
    run[Info](json) { info =>
      val folder = Path(info.path)
      withWrite(user, folder) {
        // Names failing validName, such as ../x, are dropped without a message. The count includes
        // only deletes that returned true.
        Task.traverse(info.files.filter(validName).map(folder / _))(DiskRepositoryAPI.deleteFileT)
          .map(done => ok(s"${done.count(d => d)} files deleted", Some(folder)))
      }
    }
}
