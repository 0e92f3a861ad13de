/*
 * Fetches the shared results a user may see. AccessLogic builds the filter, and the ReportPortal
 * collection is queried sorted by filename and then ts. buildResult turns each document into a
 * SharedResult, and its Option is flattened so that unusable documents emit nothing.
 */
package ambience.reportportal

import ambience.module.UserDB.User
import com.alvator.codex.CodexFindOptions.{Ascending, sorts}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

object GetSharedResults:
  import Collections.ReportPortal

  def apply(user: User): Task[List[SharedResult]] =
    val filter  = AccessLogic.sharedFilter(user)
    val options = sorts(Ascending("filename", "ts"))
    for
      cltn    <- ReportPortal
      results <- cltn.findO(filter, options).flatMap(buildResult).toListL
    yield results

  // Documents missing any of the required fields are skipped
  def buildResult(doc: Document): Observable[SharedResult] =
    val opt =
      for
        label     <- doc.get[BsonString]("filename").map(_.getValue)
        contentId <- doc.get[BsonString]("_id").map(_.getValue)
        ts        <- doc.get[BsonDateTime]("ts").map(_.getValue)
      yield SharedResult(label, contentId, ts)

    // An empty Option gives an empty Observable, so the flatMap in apply drops that document; _id
    // must be stored as a BSON string to pass.
    Observable.fromIterable(opt)

  final case class SharedResult(label: String, contentId: String, ts: Long)
