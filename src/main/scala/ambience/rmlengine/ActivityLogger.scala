package ambience.rmlengine

import org.mongodb.scala.bson.collection.immutable.Document

import com.alvator.arch.{Elixir, Path}
import monix.eval.Task

import ambience.framework.ActivityLog
import ambience.module._

/** Update activity with execution log.
  * The schema of execution document is - {activity, path, jobLog}
  */
object ActivityLogger {

  /**
   * Lazy, so the registry lookup happens on the first log call rather than when this object is
   * initialised.
   */
  lazy val activityLog: ActivityLog = Elixir.get[ActivityLog]

  /** Add activity with rml path and job log.
    *
    * @param user current user.
    * @param activity activity name.
    * @param rml path of the rml file.
    * @param jobLogDoc mongo document that describes activity execution.
    * @return Task of unit.
    */
  def log(
      user: UserDB.User,
      activity: String,
      rml: Path,
      jobLogDoc: Document
  ): Task[Unit] = {
    // Builds the {activity, path, jobLog} execution document; the path is stored as a string, not
    // a Path.
    val doc = Document(
      "activity" -> activity,
      "path" -> rml.toString,
      "jobLog" -> jobLogDoc
    )

    activityLog.add(user, doc)
  }

}
