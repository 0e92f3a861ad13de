/*
 * Sends each activity entry first to the MongoDB log, then to the Codex log.
 */
package ambience
package module
package impl

import ambience.codex.CodexActivityLog
import ambience.framework.{ActivityLog, MongoDBActivityLog}
import ambience.module.UserDB.User
import com.alvator.arch.info.RunInfo
import com.alvator.mongodb.MongoDB
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

class DelegatingActivityLog(mdb: MongoDB, runInfo: RunInfo) extends ActivityLog
{
  /**
   * Both logs are lazy, so they are constructed on the first add.
   */
  lazy val mal = new MongoDBActivityLog(mdb)

  lazy val cal = new CodexActivityLog(runInfo)

  def add(user: User, doc: Document,
          expireAfter: Option[Long] = None): Task[Unit] =
  {
    for
    {
      // Task sequencing means a failed MongoDB write skips the Codex write.
      _ <- mal.add(user, doc, expireAfter)
      _ <- cal.add(user, doc, expireAfter)
    }
    yield ()
  }
}
