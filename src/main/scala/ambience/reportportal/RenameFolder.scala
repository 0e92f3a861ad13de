/*
 * Renames a folder by rewriting the filename prefix of each record the user owns beneath it. The
 * apply method selects records whose filename starts with the folder path plus a slash. renameMany
 * then updates them one at a time, and renameOne swaps the old prefix for the parent path joined
 * with the new name.
 */
package ambience
package reportportal

import java.util.regex.Pattern

import com.alvator.codex._
import com.alvator.gravity.{Gravity, GravityResponse}
import com.alvator.arch.{LoggingHelperT,Path}
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import monix.eval.Task

import module.UserDB.User

object RenameFolder extends LoggingHelperT {
  final case class Info(path: String, newName: String)

  def apply(user: User, info: Info): Task[GravityResponse] = {
    val path = Path(info.path)
    val withOwner  = CodexFilter.Eq("owner", BsonString(user.id))
    // the folder path is quoted so that its characters match literally
    val startsWith = CodexFilter.Regex("filename", s"^${Pattern.quote(path.toRelativeString)}/")
    val filter     = CodexFilter.And(withOwner, startsWith)

    Collections.ReportPortal flatMap { cltn =>
      // All matching records are loaded before any update runs.
      cltn.findO(filter).toListL flatMap { selected =>
        renameMany(user, selected, path, info.newName) flatMap { _ =>
          log.infoT(s"Renamed ${selected.size} records beginning with ${path.toRelativeString}") map { _ =>
            Gravity.OkResponse()
          }
        }
      }
    }
  }

  def renameMany(user: User, documents: List[Document], path: Path, newName: String): Task[Unit] = {
    documents match {
      case Nil => Task.unit
      // Each update finishes before the next begins, so a failed update stops the remaining
      // renames.
      case head :: tail => renameOne(user, head, path, newName) flatMap { _ => renameMany(user, tail, path, newName) } void
    }
  }

  def renameOne(user: User, doc: Document, path: Path, newName: String): Task[Unit] = {
    val relPath   = path.toRelativeString + "/"
    // For example, if the folder string is a/b and its parent joined with c gives a/c, then
    // a/b/x.txt becomes a/c/x.txt.
    val newPrefix = (path.parent / newName).toRelativeString + "/"

    doc.get[BsonString]("filename") map { _.getValue } match {
      // Records without a string filename, or not under the folder prefix, are skipped.
      case Some(filename) if filename startsWith relPath =>
        val filter  = CodexFilter.Eq("_id", doc("_id"))
        // This local shadows the newName parameter and holds the full new filename.
        val newName = newPrefix + (filename stripPrefix relPath)
        val update  = CodexUpdate.Set("filename", BsonString(newName))

        Collections.ReportPortal flatMap { _.updateOneT(filter, update) } void
      case _ => Task.unit
    }
  }
}
