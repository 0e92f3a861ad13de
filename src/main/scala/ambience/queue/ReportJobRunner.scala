package ambience
package queue

import ambience.api.{DocXEngine, RMLEngine}
import ambience.api.ReportEngine.{Error, Request, Result, TemplatePath}
import ambience.module.UserDB
import ambience.module.UserDB.User
import ambience.util.ONConverter
import com.alvator.arch.{Elixir, LoggingHelper2, MimeType}
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import org.mongodb.scala.bson.{BsonDocument, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * The runner of a queued report request (as ReportEngine.buildRequestDocument writes it: user, path, mimeType,
 * parameters as JSON text, renderDetails; the ETL queue steps write the parameters as a document): the report is
 * rendered as the requesting user by the engine of the job type, found when the job runs, and the result document is
 * what the engines' buildResult reads back (JobQueueStorage, overflow for large reports). A request that cannot be
 * run gives an error result.
 */
abstract class ReportJobRunner(engineName: String) extends JobRunner with LoggingHelper2 {
  def render(user: User, request: Request): Task[Result]

  def run(job: Document): Task[Document] =
    (for {
      userId  <- Task(job.get[BsonString]("user").map(_.getValue).getOrElse(""))
      optUser <- Elixir.get[UserDB].getUserById(userId)
      result  <- optUser match {
                   case Some(user) => request(job) match {
                     case Right(req) => render(user, req)
                     case Left(msg)  => Task.now(Left(Error(msg, Document())))
                   }
                   case None => Task.now(Left(Error(s"Unknown user $userId", Document())))
                 }
      doc     <- JobQueueStorage.reportToBson(result)
    } yield doc).onErrorHandleWith { ex =>
      log.error(s"$engineName job failed: $ex", ex)
      JobQueueStorage.buildError(Error(s"$engineName: ${ex.getMessage}", Document()))
    }

  def request(job: Document): Either[String, Request] =
    for {
      path   <- job.get[BsonString]("path").map(_.getValue).toRight("No path")
      params <- job.get[BsonValue]("parameters") match {
                  case Some(d: BsonDocument) => Right(ONConverter.bsonToRelaxedJson(Document(d)))
                  case p => parse(p.collect { case s: BsonString => s.getValue }.getOrElse("{}")).left.map(_.message)
                }
    } yield Request(TemplatePath(path), MimeType(job.get[BsonString]("mimeType").map(_.getValue).getOrElse("application/pdf")), params,
      job.get[BsonDocument]("renderDetails").map(d => ONConverter.bsonToRelaxedJson(Document(d))).getOrElse(Json.obj()))
}

/** Runs queued `rml` jobs through the RMLEngine. */
class RMLJobRunner extends ReportJobRunner("rml") {
  def render(user: User, request: Request): Task[Result] = Task(Elixir.get[RMLEngine]).flatMap(_.renderReport(user, request))
}

/** Runs queued `docx` jobs through the DocXEngine. */
class DocXJobRunner extends ReportJobRunner("docx") {
  def render(user: User, request: Request): Task[Result] = Task(Elixir.get[DocXEngine]).flatMap(_.renderReport(user, request))
}
