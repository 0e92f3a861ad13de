/*
 * Lists a user's queued report jobs as MyJob records. apply queries JobQueue for documents whose
 * request.user equals the user's id, keeps only four fields and sorts by expireAt ascending.
 * toMyJob then turns each document into a MyJob, or drops it. getTS takes the job's timestamp from
 * the "at" field of the last history entry.
 */
package ambience
package reportportal

import scala.jdk.CollectionConverters._

import com.alvator.arch._
import com.alvator.codex._
import monix.reactive.Observable
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.{ Document => Doc }

import ambience.module._
import Collections._, CodexFindOptions._, CodexFilter._

object GetScheduledReports extends LoggingHelper2 {

  def apply(user: UserDB.User) = {
    val retain  = Retain("_id", "request", "history", "status")
    val options = CodexFindOptions(
      projection = Some(retain),
      sort = Some(Ascending("expireAt"))
    )

    for {
      cltn <- JobQueue
      // flatMap over toMyJob's zero-or-one-element stream drops unusable documents and keeps the
      // expireAt order.
      list <- cltn.findO(Eq("request.user", BsonString(user.id)), options).flatMap(toMyJob).toListL
    } yield list
  }

  def toMyJob(doc: Doc) = {
    // Only jobs whose request path points at a report template are kept
    val opt = for {
      _id     <- doc.get[BsonString]("_id").map(_.getValue)
      request <- doc.get[BsonDocument]("request").map(bd => Document(bd))
      path    <- request.get[BsonString]("path").map(bs => Path(bs.getValue))
      // A non-report path yields None, so the job is dropped before status is read.
      _       <- if (isReport(path)) Some(()) else None
      status  <- doc.get[BsonString]("status").map(_.getValue)
    } yield MyJob(_id, buildLabel(path), path.toString, FixStatus(status), getTS(doc))

    // The stream is empty if any field is missing, has another BSON type, or fails the report
    // check.
    Observable.fromIterable(opt)
  }

  // Time of the last history entry, if any
  def getTS(doc: Doc) =
    // No history, an empty array, or a non-document last entry gives None.
    doc
      .get[BsonArray]("history")
      .flatMap(_.getValues.asScala.lastOption)
      .collect { case d: BsonDocument => Document(d) }
      .flatMap(getAt)

  def getAt(doc: Doc) =
    doc.get[BsonDateTime]("at").map(_.getValue)

  def isReport(path: Path) =
    path.extension.contains("rml") || path.extension.contains("docx")

  def buildLabel(path: Path) =
    // For example, "weekly.docx" becomes "weekly"; other names pass through unchanged.
    if (path.name.endsWith(".rml")) path.name.stripSuffix(".rml")
    else if (path.name.endsWith(".docx")) path.name.stripSuffix(".docx")
    else path.name

  final case class MyJob(
      _id:      String,
      label:    String,
      fullPath: String,
      status:   String,
      ts:       Option[Long]
  )
}
