/*
 * Reads and updates job documents in the "JobQueue" collection. Queries fetch documents that have
 * an _id, capped at fetchLimit. Each document gets a userName from the loaded role info, a name
 * from request.path, and a duration from its history array. The results are turned into a JSON
 * array, or an empty array if parsing fails. Priority updates change only jobs in status "Added"
 * and write an audit message on success or failure. The companion object holds the collection
 * handle and the query and augmentation steps that the class reuses.
 */
package ambience.queuemonitor

import ambience.codex.AuditedUUIDDocumentManager
import ambience.framework.UserRoleInfo2
import ambience.module.UserDB.User
import ambience.queuemonitor.QueueMonitorConfig.fetchLimit
import com.alvator.api.AuditAPI.{Action, AuditAppender, AuditIds, AuditMessage, Component}
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.*
import com.alvator.mongodb.BsonUtils
import io.circe.Json
import io.circe.parser.*
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.bson.{BsonArray, BsonDateTime}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonInt32, BsonInt64, BsonString}

import scala.jdk.CollectionConverters.*

class JobsManager(module: QueueMonitorModule) extends AuditedUUIDDocumentManager with LoggingHelper2:
  import JobsManager.{augment, getByStatusesO}

  val auditAppender: AuditAppender   = module.auditAppender
  val auditComponent: Component      = module.AuditComponent

  implicit lazy val scheduler: Scheduler = Scheduler.global

  lazy val cltnT: Task[CodexCollection] = JobsManager.cltnT
  lazy val uniqueKey: String            = JobsManager.uniqueKey
  lazy val extension: String            = ""

  override def init(): Task[Unit] = Task.unit

  override def get(user: User): Task[Json] = for
    cltn <- cltnT
    info <- UserRoleInfo2.load()
    reply <- cltn
                 .findO(
                   CodexFilter.And(CodexFilter.Exists(uniqueKey)),
                   CodexFindOptions.limit(fetchLimit)
                 )
                 .toListL
    // Each document is serialized on its own, joined into JSON array text and parsed back into
    // circe Json. A parse failure is logged and yields an empty array instead of failing the Task.
    res = parse(reply.map(augment(info)(_).toJson()).mkString("[", ",\n", "]")) match
            case Left(err) =>
              log.error(s"Error parsing BSON json output: $err")
              Json.fromValues(Nil)
            case Right(json) => json
  yield res

  def getByStatuses(user: User, statusList: List[String]): Task[Json] =
    // Unlike get, this drops result.bytes from the projection and can filter by status. An empty
    // statusList means no status filter.
    getByStatusesO(statusList, discardResultsBytes = true, limit = true).toListL.map { reply =>
      parse(reply.map(_.toJson()).mkString("[", ",\n", "]")) match
        case Left(err) =>
          log.error(s"Error parsing BSON json output: $err")
          Json.fromValues(Nil)
        case Right(json) => json
    }

  def updatePriority(user: User, ids: Set[String], priority: Int): Task[Either[String, Unit]] = {

    // Only jobs still in status "Added" are changed. Ids already in another status are skipped
    // silently, yet the audit still lists every requested id.
    val filter = CodexFilter.And(
      CodexFilter.Eq("status", BsonString("Added")),
      CodexFilter.In("_id", ids.map(BsonString(_)))
    )

    val update = CodexUpdate.Set("request.jobPriority", BsonInt32(priority))

    logInfo(s"updatePriority:$priority ")
      .flatMap { _ =>
        cltnT.flatMap { cltn =>
          cltn.updateManyT(filter, update).map { res =>
            log.info(s"updatePriority updated (${res.getModifiedCount}) jobs")
            auditPriority(true, user, ids, priority)
            Right[String, Unit](())
          }
        }
      }
      .onErrorHandle { ex =>
        auditPriority(false, user, ids, priority)
        Left[String, Unit](ex.toString)
      }
  }

  def auditPriority(success: Boolean, user: User, ids: Set[String], priority: Int): Unit = {
    val action   = Action(success, AuditIds(ids.toList), "PriorityUpdate", Some(s"Priority:$priority"))
    val auditMsg = AuditMessage(user.name, auditComponent, action)
    auditAppender.append(auditMsg)

  }

end JobsManager

object JobsManager:
  val uniqueKey: String                     = "_id"
  lazy val cltnT: Task[CodexCollection]     = Elixir.get[CodexDB].getCodexCollection("JobQueue")

  def getByStatusesO(
    statusList: List[String],
    discardResultsBytes: Boolean,
    limit: Boolean
  ): Observable[Document] =
    val statusFilterOpt =
      if (statusList.isEmpty) None
      else Some(CodexFilter.In("status", statusList.map(BsonString(_)).toSet))

    Observable.fromTask(cltnT).flatMap { cltn =>
      Observable.fromTask(UserRoleInfo2.load()).flatMap { info =>
        val projOpt  = if (discardResultsBytes) Some(CodexFindOptions.Discard("result.bytes")) else None
        val limitOpt = if (limit) Some(fetchLimit) else None
        // Exists(_id) is always present, so And never gets an empty list, and the status filter is
        // only added when statuses were given.
        val filter   = List(CodexFilter.Exists(uniqueKey)) ++ statusFilterOpt.toList
        cltn.findO(CodexFilter.And(filter*), CodexFindOptions(projOpt, limit = limitOpt)).map(augment(info)).map(res => res)
      }
    }

  /**
   * userName is added only when request.user is a string whose id exists in ugInfo.users.
   * Otherwise doc passes on unchanged before name and duration are added.
   */
  def augment(ugInfo: UserRoleInfo2.Info)(doc: Document): Document =
    val doc1 = BsonUtils
      .get(doc, "request.user")
      .map { v =>
        if (v.isString) {
          ugInfo.users.get(UserRoleInfo2.UserId(v.asString.getValue)) match
            case Some(user) =>
              doc.updated("userName", BsonString(user.name))
            case None =>
              doc
        } else doc
      }
      .getOrElse(doc)
    augmentDuration(augmentName(doc1))

  def augmentName(doc: Document): Document =
    toString(doc, "request.path") map (v => doc.updated("name", BsonString(v))) getOrElse doc

  // Duration runs from the first "Started" entry to the last history entry, or to now while processing.
  def augmentDuration(doc: Document): Document =
    (for {
      // If status, history, a "Started" entry or any history entry is missing, the result is None
      // and doc comes back unchanged. Example: Started at 1000 and last entry at 4500 with status
      // "Done" give a duration of 3500.
      status    <- doc.get[BsonString]("status").map(_.getValue)
      haList    <- doc.get[BsonArray]("history").map(asHistoryActionAtList)
      startTime <- haList.find(_._1 == "Started") map (_._2)
      endTime   <- haList.reverse.headOption map (_._2)
    } yield
      if (status == "Added") then doc
      else if (status == "Processing") then
        doc.updated("duration" -> BsonInt64(System.currentTimeMillis - startTime))
      else doc.updated("duration" -> BsonInt64(endTime - startTime))
    ).getOrElse(doc)

  /**
   * Non-document elements and entries without a string action or a datetime at are dropped. Order
   * is kept, which the first-Started and last-entry lookups rely on.
   */
  def asHistoryActionAtList(arr: BsonArray): List[(String, Long)] =
    val l = arr.getValues.asScala.toList
      .flatMap(bv => if (bv.isDocument()) Some(Document(bv.asDocument())) else None)

    l.flatMap { h =>
      for
        action <- h.get[BsonString]("action").map(_.getValue)
        at     <- h.get[BsonDateTime]("at").map(_.getValue)
      yield action -> at
    }

  /**
   * Returns None both when the path is absent and when its value is not a string.
   */
  def toString(doc: Document, path: String): Option[String] =
    BsonUtils.get(doc, path) flatMap { bv =>
      if (bv.isString) Some(bv.asString.getValue) else None
    }

end JobsManager
