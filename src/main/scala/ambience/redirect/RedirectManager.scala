package ambience
package redirect

import api.LinkRedirector
import codex.UUIDDocumentManager
import gravity.GravityHelper.seg1
import module.UserDB.User
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.codex.{CodexCollection, CodexDB, CodexFilter}
import com.alvator.gravity.Gravity.{Handler, Header, Headers, NotFoundResponse}
import com.alvator.gravity.GravityResponse
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

/**
 * The links, one document each: `name` (its key), `url` and `kind` (a Shared label). As the LinkRedirector it answers
 * `<name>` with the link's code and Location.
 */
class RedirectManager(codexDB: CodexDB) extends UUIDDocumentManager with LinkRedirector with LoggingHelper2 {

  lazy val cltnT: Task[CodexCollection] = codexDB.getCodexCollection("Redirects").memoize
  init().runToFuture(monix.execution.Scheduler.global)

  lazy val uniqueKey: String = "name"
  lazy val extension: String = ".redirect.json"

  /** A name holding a Shared.Disallowed character is refused; an empty one is refused as every empty key is. */
  override def save(user: User, json: Json): Task[Either[LogMessage, Json]] =
    if (json.hcursor.get[String](uniqueKey).exists(_.exists(Shared.Disallowed.contains(_))))
      Task.now(Left(LogMessage.Error("Invalid link name")))
    else super.save(user, json)

  val route: Handler = seg1 { name => _ =>
    cltnT.flatMap(_.findO(CodexFilter.Eq(uniqueKey, BsonString(name.value))).firstOptionL).map {
      case Some(doc) =>
        val kind = doc.get[BsonString]("kind").fold("")(_.getValue)
        GravityResponse(Shared.convertToInt(kind), Headers(Header.Location(doc[BsonString]("url").getValue)))
      case None => NotFoundResponse
    }
  }
}
