/*
 * Builds the folder action menus for the repository view: each Action pairs an id, a label, an
 * endpoint under repository/action and the panel that collects its input. ReadWriteActions chooses
 * the set for a writable folder by comparing its path with the fixed /Temp and /User roots and
 * with the current user's own folder under each, and hands the roots to RootReadWriteActions.
 * Read-only folders get copy and download, and read-only roots get an empty list.
 */
package ambience.repository

import ambience.api.RepositoryAccessChecker
import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.repository.RepositoryModel.*
import ambience.repository.actions.AccessControlFolder
import ambience.repository.actions.AddFolder
import ambience.repository.actions.CopyFolder
import ambience.repository.actions.DeleteFolder
import ambience.repository.actions.DeleteMultiFiles
import ambience.repository.actions.DownloadZip
import ambience.repository.actions.MoveFolder
import ambience.repository.actions.RenameFolder
import ambience.repository.actions.Upload
import ambience.repository.actions.UploadArchive
import com.alvator.arch.Path
import io.circe.Json
import io.circe.syntax.*
import io.circe.generic.auto.*

object FolderActions {

  /**
   * Wraps a plain string as a text panel setup and encodes it to JSON through circe's derived
   * encoders.
   */
  def text(value: String): Json = Panel.TextSetup(value).asJson

  val emptyPanel: Panel = Panel(Nil)

  val AddFolderAction = Action(
    "action-add-folder",
    "Add Folder...",
    "repository/action/add-folder",
    AddFolder.panel
  )

  def CopyFolderAction(path: Path) = Action(
    "action-copy-folder",
    "Copy Folder...",
    "repository/action/copy-folder",
    CopyFolder.panel(path),
    remWidth = Some(32)
  )

  def MoveFolderAction(user: User) = Action(
    "action-move-folder",
    "Move Folder...",
    "repository/action/move-folder",
    MoveFolder.panel(user),
    remWidth = Some(32)
  )

  /**
   * The rename panel is seeded from the name of the folder's Path rather than from the full path.
   */
  def RenameFolderAction(rf: RFolder) = Action(
    "action-rename-folder",
    "Rename Folder...",
    "repository/action/rename-folder",
    RenameFolder.panel(Path(rf.path).name)
  )

  val UploadAction = Action("action-upload", "Upload...", "repository/action/upload", Upload.panel)

  val UploadArchiveAction = Action(
    "action-upload-archive",
    "Upload Archive...",
    "repository/action/upload-archive",
    UploadArchive.panel
  )

  val DownloadZipAction = Action(
    "action-download-zip",
    "Download Zip",
    "repository/action/download-zip",
    DownloadZip.panel,
    false
  )

  def AccessControlAction(path: Path) = Action(
    "action-access-control",
    "Access Control...",
    "repository/action/acl-folder",
    AccessControlFolder.panel(path)
  )

  def DeleteFolderAction(path: Path) = Action(
    "action-delete-folder",
    "Delete Folder",
    "repository/action/delete-folder",
    DeleteFolder.panel(path)
  )

  def DeleteMultiFilesAction(path: Path) = Action(
    "action-delete-multi-files",
    "Delete Multiple Files...",
    "repository/action/delete-multi-files",
    DeleteMultiFiles.panel(path)
  )

  /**
   * Only actions that leave the folder untouched are offered here: copying it elsewhere and
   * downloading it as a zip.
   */
  def ReadOnlyActions(rf: RFolder) = Actions(false, List(CopyFolderAction(Path(rf.path)), DownloadZipAction))

  def RootReadOnlyActions(rf: RFolder) = Actions(false, Nil)

  /**
   * Chooses the write menu from where the folder sits. For a user named ann, /Temp/ann and
   * /User/ann get the restricted set, which has no move, rename or delete, so those folders cannot
   * be moved, renamed or deleted through this menu. /Temp and /User get the root set, and any
   * other path gets the full set.
   */
  def ReadWriteActions(checker: RepositoryAccessChecker, rf: RFolder, hasChildren: Boolean) = {
    val path = Path(rf.path)

    // Lazy so that each set is built only when its case matches.
    lazy val rootActions = RootReadWriteActions(rf, hasChildren)

    lazy val restrictedActions = Actions(
      true,
      List(
        AddFolderAction,
        CopyFolderAction(path),
        UploadAction,
        UploadArchiveAction,
        DownloadZipAction,
        AccessControlAction(path)
      )
    )

    val tempPath = Path("/Temp")
    val homeTempPath = tempPath / checker.user.name
    val userPath = Path("/User")
    val homePath = userPath / checker.user.name

    // Backticks make each case compare against the value computed above instead of binding a new
    // name.
    val actions = path match {
      case `tempPath`     => rootActions
      case `homeTempPath` => restrictedActions
      case `userPath`     => rootActions
      case `homePath`     => restrictedActions
      case _              =>
        Actions(
          true,
          List(
            AddFolderAction,
            CopyFolderAction(path),
            MoveFolderAction(checker.user),
            RenameFolderAction(rf),
            UploadAction,
            UploadArchiveAction,
            DownloadZipAction,
            AccessControlAction(path),
            DeleteFolderAction(path)
          )
        )
    }

    // Bulk file delete is offered only when the folder has children. The /Temp case is left to
    // RootReadWriteActions, which adds that entry itself when hasChildren is true.
    if (hasChildren && path != tempPath) actions.withAction(DeleteMultiFilesAction(path)) else actions
  }

  /**
   * The root set allows adding, uploading, download and access control, but has no copy, move,
   * rename or delete of the root itself.
   */
  def RootReadWriteActions(rf: RFolder, hasChildren: Boolean) = {
    val path = Path(rf.path)

    val actions = Actions(
      true,
      List(
        AddFolderAction,
        UploadAction,
        UploadArchiveAction,
        DownloadZipAction,
        AccessControlAction(path)
      )
    )

    if (hasChildren) actions.withAction(DeleteMultiFilesAction(path)) else actions
  }

}
