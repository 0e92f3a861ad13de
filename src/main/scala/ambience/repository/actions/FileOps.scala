package ambience
package repository
package actions

import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.repository.PanelExtras.AccessRightsSetup
import ambience.repository.RepositoryModel.ActionResult
import com.alvator.arch.{Path, Tags, TagsParser}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.parser.decode
import io.circe.syntax._
import monix.eval.Task
import org.bson.{BsonArray, BsonString}

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import scala.jdk.CollectionConverters._

import ActionHelper._

object CopyFile {
  def panel(path: Path): Panel = folderChooser("Copy To", path.parent)
  def apply(user: User, json: Json): Task[ActionResult] = Transfer(user, json, folder = false, move = false)
}

object MoveFile {
  def panel(user: User): Panel = folderChooser("Move To", Path("/User") / user.name)
  def apply(user: User, json: Json): Task[ActionResult] = Transfer(user, json, folder = false, move = true)
}

object RenameFile {
  def panel(name: String): Panel = nameText("New Name", name)
  def apply(user: User, json: Json): Task[ActionResult] = Transfer.rename(user, json, folder = false)
}

object DeleteFile {
  def apply(user: User, json: Json): Task[ActionResult] =
    run[PathInfo](json) { info =>
      val path = Path(info.path)
      if (!file(path).isFile) Task.now(failure(s"No file at $path"))
      else withWrite(user, path) {
        DiskRepositoryAPI.deleteFileT(path).map(done =>
          if (done) { EditTags.store(path, Set.empty); ok(s"File $path deleted", Some(path.parent)) }
          else failure(s"File $path not deleted"))
      }
    }
}

/** The access rules of a folder, as the AccessRights panel sends them back. */
object AccessControlFolder {
  def panel(path: Path): Panel =
    Panel(List(Panel.Item(PanelExtras.AccessRights, "acl", "Access Rights", AccessRightsSetup(path.toString).asJson)))

  def apply(user: User, json: Json): Task[ActionResult] =
    run[PanelExtras.AccessRightsChange](json) { change =>
      val path = Path(change.path)
      if (!file(path).isDirectory) Task.now(failure(s"No folder at $path"))
      else withWrite(user, path) {
        setACL(path, change.acl.rules).map(_ => ok(s"Access rules of $path saved", Some(path)))
      }
    }
}

/** On disk, rules are kept per folder: a file's rules are those of its folder. */
object AccessControlFile {
  def panel(path: Path): Panel = AccessControlFolder.panel(path)

  def apply(user: User, json: Json): Task[ActionResult] =
    run[PanelExtras.AccessRightsChange](json) { change =>
      val path = Path(change.path)
      if (!file(path).isFile) Task.now(failure(s"No file at $path"))
      else Task.now(failure(s"Access rules are set on folders: set them on ${path.parent}"))
    }
}

/**
 * The tags of files and folders, kept per folder in the reserved file `.elx-tags.json` (item name -> tags). Tags are
 * written as TagsParser reads them: space separated, an owner in brackets ("[ann]draft").
 */
object EditTags {
  val TagsFilename = ".elx-tags.json"

  final case class Info(path: String, tags: String)

  def panel(tags: String): Panel = Panel(List(ambience.panel.PanelItem.text("tags", "Tags", tags)))

  def apply(user: User, json: Json): Task[ActionResult] =
    run[Info](json) { info =>
      val path = Path(info.path)
      TagsParser(info.tags) match {
        case Left(err) => Task.now(failure(s"Invalid tags: $err"))
        case _ if path.isEmpty || !file(path).exists => Task.now(failure(s"Not found: $path"))
        case Right(tags) =>
          withWrite(user, path) {
            Task(store(path, tags.values.map(_.toString))).map(_ => ok(s"Tags of $path saved", Some(path)))
          }
      }
    }

  /** Tags from a BSON array of tag strings; entries that do not parse are left out. */
  def fromBsonArray(a: BsonArray): Tags =
    Tags(a.getValues.asScala.collect { case s: BsonString => TagsParser(s.getValue).toOption }.flatten.flatMap(_.values).toSet)

  private def tagsFile(path: Path): File = new File(file(path.parent), TagsFilename)

  private def loadAll(f: File): Map[String, Set[String]] =
    if (f.isFile) decode[Map[String, Set[String]]](new String(Files.readAllBytes(f.toPath), UTF_8)).getOrElse(Map.empty)
    else Map.empty

  /** The tags of the item at path. */
  def load(path: Path): Set[String] =
    if (path.isEmpty) Set.empty else loadAll(tagsFile(path)).getOrElse(path.name, Set.empty)

  /** The tags follow an item that is moved or renamed. */
  def moved(from: Path, to: Path): Unit = {
    val tags = load(from)
    if (tags.nonEmpty) { store(from, Set.empty); store(to, tags) }
  }

  def store(path: Path, tags: Set[String]): Unit = synchronized {
    val f   = tagsFile(path)
    val all = loadAll(f).removed(path.name) ++ (if (tags.isEmpty) Map.empty else Map(path.name -> tags))
    if (all.isEmpty) Files.deleteIfExists(f.toPath) else Files.write(f.toPath, all.asJson.spaces2.getBytes(UTF_8))
  }
}
