package ambience
package repository
package actions

import ambience.api.RepositoryAccessChecker
import ambience.module.UserDB
import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.repository.PanelExtras.{ACL, Access, FolderChooserSetup}
import ambience.repository.RepositoryModel.ActionResult
import com.alvator.arch.{Elixir, LoggingHelper2, Path}
import io.circe.{Decoder, Json}
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

/**
 * What the actions share: the user's access to a path, the folder ACL file (`.elx-acl.json`), the results shown in
 * the action dialog and the file behind a repository path.
 */
object ActionHelper extends LoggingHelper2 {

  lazy val userDB: UserDB = Elixir.get[UserDB]

  def file(path: Path): File = DiskRepositoryAPI.pathToFile(path)

  def ok(message: String, optNewPath: Option[Path] = None): ActionResult =
    ActionResult("info", message, optNewPath.map(_.toString), close = true)

  def failure(message: String): ActionResult = ActionResult("error", message)

  /** A name for a new item: one segment, not reserved. */
  def validName(name: String): Boolean =
    name.trim.nonEmpty && !name.contains('/') && !name.contains('\\') && name.trim != ".." &&
      !DiskRepositoryAPI.isReserved(name.trim)

  /** Runs fn when the user may write every path, else an error result. */
  def withWrite(user: User, paths: Path*)(fn: => Task[ActionResult]): Task[ActionResult] =
    AccessChecker.forT(user).flatMap { checker =>
      Task.traverse(paths.toList)(checker.canWrite).flatMap { oks =>
        paths.zip(oks).collectFirst { case (p, false) => p } match {
          case Some(p) => Task.now(failure(s"No write access to $p"))
          case None    => fn
        }
      }
    }

  /** Runs fn when the user may read `read` and write `write`. */
  def withReadWrite(user: User, read: Path, write: Path)(fn: => Task[ActionResult]): Task[ActionResult] =
    AccessChecker.forT(user).flatMap(_.canRead(read)).flatMap { canRead =>
      if (canRead) withWrite(user, write)(fn) else Task.now(failure(s"No read access to $read"))
    }

  /** Decodes the action's JSON, runs it, and gives failures as an error result. */
  def run[I: Decoder](json: Json)(fn: I => Task[ActionResult]): Task[ActionResult] =
    json.as[I] match {
      case Right(info) =>
        fn(info).onErrorHandle { ex =>
          log.warn(s"Action failed: $ex")
          failure(Option(ex.getMessage).getOrElse(ex.toString))
        }
      case Left(err) => Task.now(failure(s"Invalid request: ${err.getMessage}"))
    }

  def folderChooser(label: String, value: Path): Panel =
    Panel(List(Panel.Item(PanelExtras.FolderChooser, "target", label, FolderChooserSetup(value.toString).asJson)))

  def nameText(label: String, name: String): Panel = Panel(List(ambience.panel.PanelItem.text("name", label, name)))

  /** The user's read and write access to a path. */
  def getUserACL(user: User, path: Path): Task[Json] =
    for {
      checker  <- AccessChecker.forT(user)
      canRead  <- checker.canRead(path)
      canWrite <- checker.canWrite(path)
    } yield Json.obj("path" -> path.toString.asJson, "canRead" -> canRead.asJson, "canWrite" -> canWrite.asJson)

  /**
   * The rules in force at a path (those of the nearest item holding a non-empty ACL, and where they are defined),
   * with the users and roles they may name ("user-<id>", "role-<id>").
   */
  def getACL(path: Path): Task[ACL] =
    for {
      items <- Metadata.fromRoot(path)
      users <- userDB.getUserIdNames().filter(_.enabled).map(u => PanelExtras.User(s"user-${u.id}", u.name)).toListL
      roles <- userDB.getRoleIdNames().filter(_.enabled).map(r => PanelExtras.Role(s"role-${r.id}", r.name)).toListL
    } yield {
      val defined = items.find(_.acl.acl.nonEmpty)
      ACL(path.toString, defined.fold("")(_.path.toString),
        defined.fold(List.empty[Access])(_.acl.acl.map(a => Access(a.by, a.write))), users, roles)
    }

  /** Writes the folder's ACL file; no rules removes it, so the folder takes its parent's rules. */
  def setACL(path: Path, rules: List[Access]): Task[Unit] = Task {
    val folder = file(path)
    if (!folder.isDirectory) throw new RuntimeException(s"No folder at $path")
    val aclFile = new File(folder, DiskRepositoryAPI.ACLFilename)
    if (rules.isEmpty) Files.deleteIfExists(aclFile.toPath)
    else Files.write(aclFile.toPath, Metadata.ACL(rules.map(a => Metadata.Access(a.by, a.write))).asJson.spaces2.getBytes(UTF_8))
    ()
  }

  /** The folders the user may write to, the root first. */
  def writableFolders(user: User): Task[List[Path]] =
    for {
      checker <- AccessChecker.forT(user)
      folders <- (monix.reactive.Observable.now(Path(Nil)) ++ DiskRepositoryAPI.getDescendantsO(user, Path(Nil))
                   .collect { case f: ambience.api.Repository.RFolder => f.path })
                   .filterEvalF(checker.canWrite).toListL
    } yield folders
}
