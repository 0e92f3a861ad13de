/*
 * Deletes a user's report records whose filename lies under a given folder path, using the same
 * content-then-record deletion order as the id-based removal.
 */
package ambience
package reportportal

import module.UserDB

import com.alvator.arch.{LoggingHelperT, Path}
import com.alvator.codex.CodexFilter._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

object DeletePaths extends LoggingHelperT {
  def apply(user: UserDB.User, paths: List[Path]): Task[Long] =
    if (paths.nonEmpty)
      // Paths are processed one after another, and their counts are summed; for example, 3 and 2
      // give 5.
      Observable.fromIterable(paths).mapEval(apply(user, _)).toListL.map(_.sum)
    else Task.now(0)

  def apply(user: UserDB.User, path: Path): Task[Long] = {
    val withOwner = Eq("owner", BsonString(user.id))
    // Quoting makes path characters literal, and the trailing slash matches only entries inside
    // the folder, so "a/b" matches "a/b/x" but not "a/bc".
    val startsWith = Regex("filename", s"^${ java.util.regex.Pattern.quote(path.toRelativeString) }/")
    val filter = And(withOwner, startsWith)
    for {
      cltn <- Collections.ReportPortal
      selected <- cltn.findO(filter).toListL
      _ <- DeleteIds.deleteBinaryStore(selected)
      count <- cltn.deleteManyT(filter).map(_.getDeletedCount)
      _ <- log.infoT(s"${user.name} Deleted $count records from ${ path.toRelativeString }")
    } yield count
  }
}
