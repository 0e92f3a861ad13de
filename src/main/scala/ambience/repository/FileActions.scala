/*
 * Builds the descriptors for the actions a repository file offers, each pairing an id, a menu
 * label and an action route with the form panel to show. The two list builders at the end pick the
 * entries from an RFile, and Task.now wraps each list so the Task needs no further work to finish.
 */
package ambience
package repository

import api._
import com.alvator.arch.Path
import io.circe.Json
import io.circe.generic.auto._, io.circe.syntax._
import module.UserDB.User
import monix.eval.Task
import panel._
import repository.RepositoryModel._
import repository.actions._

object FileActions {

  /**
   * Circe's auto-derived encoder turns the panel setup case class into JSON.
   */
  def text(value: String): Json  = Panel.TextSetup(value).asJson
  def textArea(value: String, rows: Int): Json = Panel.TextAreaSetup(value, rows).asJson

  def EditTagsAction(tags: String) = Action(
    "action-edit-tags", "Edit Tags...", s"repository/action/edit-tags",
    form         = EditTags.panel(tags)
  )

  def Copy(path: Path) = Action(
    "action-copy-file", "Copy File...", s"repository/action/copy-file",
    form         = CopyFile.panel(path),
    remWidth     = Some(32)
  )

  def Move(user: User) = Action(
    "action-move-file", "Move File...", s"repository/action/move-file",
    form         = MoveFile.panel(user),
    remWidth     = Some(32)
  )

  def Rename(name: String) = Action(
    "action-rename-file", "Rename File...", s"repository/action/rename-file",
    form         = RenameFile.panel(name)
  )

  def AccessControlAction(path: Path) = Action(
    "action-access-control", "Access Control...", s"repository/action/acl-file",
    form         = AccessControlFile.panel(path)
  )

  /**
   * This is shared as one value because its form is an empty panel, and ajax = false sets it apart
   * from every other action here.
   */
  val DownloadAction = Action(
    "action-download-file", "Download", s"repository/action/download",
    form         = Panel(Nil),
    ajax         = false
  )

  val Delete = Action(
    "action-delete-file", "Delete", s"repository/action/delete-file",
    form         = Panel(Nil)
  )

  /**
   * The read-only list marks canWrite false and offers only copying and downloading.
   */
  def ReadOnlyActions(checker: RepositoryAccessChecker, rf: RFile): Task[Actions] = {
    val path  = Path(rf.path)
    Task.now(Actions(
      canWrite = false,
      list     = List(
        Copy(path),
        DownloadAction
      )
    ))
  }

  /**
   * The list order here is the order the actions are given in, with Move's form built from
   * checker.user and Rename's form given path.name.
   */
  def ReadWriteActions(checker: RepositoryAccessChecker, rf: RFile): Task[Actions] = {
    val path  = Path(rf.path)
    Task.now(Actions(
      canWrite = true,
      list     = List(
        EditTagsAction(rf.tags),
        Copy(path),
        Move(checker.user),
        Rename(path.name),
        DownloadAction,
        Delete
      )
    ))
  }
}
