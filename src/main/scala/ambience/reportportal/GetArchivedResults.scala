/*
 * Lists the caller's owned Report Portal documents whose ts is older than ArchiveResultsMs before
 * now, newest first, with ties ordered by filename. Each document becomes a MyResult of its
 * filename, _id and ts in milliseconds. A document that lacks any of these fields, or holds
 * another BSON type there, is skipped, because buildResult then emits an empty Observable.
 */
package ambience.reportportal

import ambience.module.UserDB.User
import ambience.reportportal.Collections.ReportPortal
import ambience.reportportal.ReportPortalModule.ArchiveResultsMs
import com.alvator.codex.{CodexFilter as Filter, CodexFindOptions as FindOptions}
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonDateTime, BsonString, Document}

/**
 *  Get summary information for archived results.
 */
object GetArchivedResults:

  final case class MyResult(label: String, contentId: String, ts: Long)

  def apply(user: User): Task[List[MyResult]] =
    val options = FindOptions.sorts(FindOptions.Sorts(FindOptions.Descending("ts"), FindOptions.Ascending("filename")))
    // The cutoff is fixed when apply is called: with ArchiveResultsMs at 1000 and the clock at
    // 5000, only ts below 4000 counts as archived.
    val archived = Filter.Lt("ts", BsonDateTime(System.currentTimeMillis - ArchiveResultsMs))
    val filter = Filter.And(AccessLogic.ownedFilter(user), archived)

    for
      cltn    <- ReportPortal
      results <- cltn.findO(filter, options).flatMap(buildResult).toListL
    yield results

  def buildResult(doc: Document): Observable[MyResult] =
    val opt =
      for
        label     <- doc.get[BsonString]("filename").map(_.getValue)
        contentId <- doc.get[BsonString]("_id").map(_.getValue)
        ts        <- doc.get[BsonDateTime]("ts").map(_.getValue)
      yield MyResult(label, contentId, ts)

    Observable.fromIterable(opt)
