package ambience.lookup.regex

import ambience.codex.UUIDDocumentManager
import ambience.lookup.LookupManager
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex._
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

class RegExManager extends UUIDDocumentManager with LookupManager with LoggingHelper2 {

  lazy val cltnT: Task[CodexCollection] = Elixir.get[CodexDB].getCodexCollection("Lookup-RegExs").memoize
  init().runToFuture(monix.execution.Scheduler.global)

  lazy val uniqueKey: String = "name"
  lazy val extension: String = ".json"

  override protected def getEditFilter(user: User, uuid: BsonString): CodexFilter = UUIDDocumentManager.withId(uuid)

  def listRegExs: Task[io.circe.Json] = listAll
}
