/*
 * Builds one document per user action and adds it to the shared activity log as a deferred Task.
 */
package ambience.docxengine

import com.alvator.arch.Elixir
import com.alvator.arch.Path
import ambience.framework.ActivityLog
import ambience.module.UserDB.User
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

object ActivityLogger {
  lazy val activityLog = Elixir.get[ActivityLog]

  def log(
    user:       User,
    activity:   String,
    path:       Path,
    jobLogDoc:  Document
  ): Task[Unit] = {
    // Path goes in as text; the job log nests whole under one key.
    val doc = Document (
      "activity"  -> activity,
      "path"      -> path.toString,
      "jobLog"    -> jobLogDoc
    )
    activityLog add (user, doc)
  }

}
