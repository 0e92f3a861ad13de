/*
 * Lists the user's own results stored within the archive window. apply builds an
 * ownership-and-recency filter and a sort, then queries the ReportPortal collection. Each document
 * goes through buildResult, and the whole stream is gathered into a list, newest first.
 */
package ambience
package reportportal

import com.alvator.codex.{CodexFilter => CF, _}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonDateTime, BsonString, Document}

import module.UserDB.User

/**
 * Results owned by the user within the archive period, newest first.
 */
object GetRecentResults {

  final case class MyResult(label: String, contentId: String, ts: Long)

  def apply(user: User): Task[List[MyResult]] = {

    // Results with equal ts fall back to filename order, so ties come out alphabetically.
    val options = CodexFindOptions.sorts(
      CodexFindOptions.Sorts(
        CodexFindOptions.Descending("ts"),
        CodexFindOptions.Ascending("filename")
      )
    )

    // The cutoff is computed once per call. For example, with ArchiveResultsMs at 1000 and the
    // clock at 5000, only documents with ts of at least 4000 match.
    val recent = CF.Gte("ts", BsonDateTime(System.currentTimeMillis() - ReportPortalModule.ArchiveResultsMs))

    val filter = CF.And(AccessLogic.ownedFilter(user), recent)

    for {
      cltn <- Collections.ReportPortal
      results <- cltn.findO(filter, options).flatMap(buildResult).toListL
    } yield results

  }

  // Documents missing any of the fields are skipped
  def buildResult(doc: Document): Observable[MyResult] = {
    val opt = for {
      label <- doc.get[BsonString]("filename").map(_.getValue)
      contentId <- doc.get[BsonString]("_id").map(_.getValue)
      ts <- doc.get[BsonDateTime]("ts").map(_.getValue)
    } yield { MyResult(label, contentId, ts) }
    // A None becomes an empty Observable, so flatMap drops an incomplete document instead of
    // failing the whole query.
    Observable.fromIterable(opt)
  }

}
