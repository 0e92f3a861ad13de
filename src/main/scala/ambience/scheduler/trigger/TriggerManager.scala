/*
 * Stores scheduler triggers as documents in the triggers collection, lists them as JSON, and
 * saves, deletes and loads them. Listing reads user names, the caller's visible chainsets and
 * name-sorted trigger documents, then augment adds a runNow flag and an ownerName before building
 * one JSON array. Saving decodes the JSON as a Trigger, computes its next fire time from the
 * calendar state, merges in the stored status, drops a null _id and passes the result to the base
 * manager, whose audit hooks are overridden below. When a save, delete or enabled task completes,
 * the module recomputes its next firings.
 */
package ambience.scheduler.trigger

import ambience.api.ChainSetAPI
import ambience.api.ChainSetAPI.ChainSetIdName
import ambience.bson.BsonETL
import ambience.codex.{AuditedUUIDDocumentManager, DocumentManager, URFilter, UUIDDocumentManager}
import ambience.module.UserDB
import ambience.module.UserDB.{User, UserIdName}
import ambience.scheduler.Model.{Status, Trigger}
import ambience.scheduler.calendar.CalendarManager
import ambience.scheduler.trigger.TriggerCalc.{CronError, NextTime}
import ambience.scheduler.{Collections, SchedulerModule}
import com.alvator.api.AuditAPI
import com.alvator.api.AuditAPI.{Action, AuditAppender, AuditId, AuditMessage}
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.codex.{CodexCollection, CodexFilter, CodexFindOptions}
import com.alvator.coredata.JsonProcessor
import com.alvator.coredata.JsonProcessor.{JsonPath, Remove}
import io.circe.parser._
import io.circe.syntax._
import io.circe.{Json, JsonObject}
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document
import scala.util.Try

class TriggerManager(module: SchedulerModule) extends AuditedUUIDDocumentManager with LoggingHelper2 {
  implicit lazy val scheduler: Scheduler = Scheduler.global
  val auditAppender: AuditAppender = module.auditAppender
  val auditComponent: AuditAPI.Component = SchedulerModule.AuditComponent
  lazy val uniqueKey: String = "name"
  lazy val extension: String = ".trigger.json"
  lazy val cltnT: Task[CodexCollection] = Collections.triggersCltnT
  lazy val userDB: UserDB = Elixir.get[UserDB]
  lazy val chainsetAPI: ChainSetAPI = Elixir.get[ChainSetAPI]

  /**
   * Removes the ownerName field that addOwnerName inserts.
   */
  val UnAugmenter: Json => Json = {
    val actions = List(Remove(JsonPath.apply("ownerName")))
    json => JsonProcessor.run(actions, json)
  }

  // Starts the base init at construction without awaiting it, so the constructor returns before
  // init finishes.
  init().runToFuture(scheduler)

  /**
   * Lists every trigger that has a name, whatever its owner, sorted by name; the user only decides
   * which chainsets count as visible for runNow.
   */
  override def get(user: User): Task[Json] =
    for {
      cltn <- cltnT

      userInfo <- userDB.getUserIdNames().toListL
      visibleChainsets <- chainsetAPI.getChainsetIdNames(user)
      triggers <- cltn.findO(DocumentManager.exists(uniqueKey), CodexFindOptions.sorts(CodexFindOptions.Ascending(uniqueKey))).toListL

      result <- augment(userInfo, visibleChainsets, triggers)
    } yield result

  /**
   * Same as get, but the name filter is ANDed with the user's access filter, so only triggers the
   * user may access are listed.
   */
  def getOwned(user: User): Task[Json] =
    for {
      cltn <- cltnT

      userFilter <- URFilter.accessFilterT(user)
      userInfo <- userDB.getUserIdNames().toListL
      visibleChainsets <- chainsetAPI.getChainsetIdNames(user)
      filter = CodexFilter.And(userFilter, DocumentManager.exists(uniqueKey))
      triggers <- cltn.findO(filter, CodexFindOptions.sorts(CodexFindOptions.Ascending(uniqueKey))).toListL

      result <- augment(userInfo, visibleChainsets, triggers)
    } yield result

  /**
   * runNow is added before ownerName. Each document is rendered to JSON text and the texts are
   * joined, so two triggers give "[{...},{...}]" and none gives "[]". If that text fails to parse,
   * the error is logged and an empty array is returned.
   */
  def augment(userInfo: Seq[UserIdName], visibleChainsets: List[ChainSetIdName], triggers: Seq[Document]): Task[Json] = {
    val userMap = userInfo.map(ui => ui.id -> ui.name).toMap
    val chainsetIds = visibleChainsets.map(_.id).toSet

    // Create the JSON array manually from each document's JSON text
    val all = triggers.map(addRunNow(chainsetIds) _ andThen addOwnerName(userMap))
    val ret = parse(all.map(SchedulerModule.bsonToJson).mkString("[", ",", "]")) match {
      case Left(err) =>
        log.error(s"Error parsing BSON json output: $err")
        Json.fromValues(Nil)
      case Right(json) => json
    }

    Task.now(ret)
  }

  /**
   * Looks the owner id up in the id-to-name map; a missing owner field or an id not in the map
   * leaves the document unchanged. For example, owner "u1" with map u1 -> "ops" adds ownerName
   * "ops".
   */
  def addOwnerName(userMap : Map[String, String])(t : Document): Document =
    t.get[BsonString]("owner").map(_.getValue) match {
      case Some(ownerId) => userMap.get(ownerId).map(name => t.updated("ownerName" -> BsonString(name))).getOrElse(t)
      case None => t
    }

  /**
   * An empty job.chainset marks a report job, which gets runNow when job.report is present at all.
   * A chainset job gets runNow only if its id is visible, for example "c7" with visible set
   * {"c7"}. A missing job.chainset gives false.
   */
  def addRunNow(visibleChainsets: Set[String])(t: Document): Document = {
    // True if user can see the report or chainset
    // * empty <=> report
    val nonEmpty = BsonETL.getString(t, "job.chainset").map(_.getValue) match {
      case Some("") => BsonETL.getString(t, "job.report").map(_.getValue).nonEmpty
      case Some(chainset) => visibleChainsets contains chainset
      case None => false
    }
    t.updated("runNow" -> BsonBoolean(nonEmpty))
  }

  /**
   * A body that does not decode as a Trigger is rejected without saving. A Left holding
   * LogMessage.None is logged as a completed save, and any other Left message is logged as it is.
   * Firings are recomputed after both Left and Right results, but not when the task itself fails,
   * for example on an invalid CRON.
   */
  override def save(user: User, json: Json): Task[Either[LogMessage, Json]] = {
    log.info(s"save: ${json.noSpaces}")
    val task = json.as[Trigger] match {
      case Right(trigger) =>
        withStatus(trigger).flatMap(newTrigger => super.save(user, newTrigger.asJson.mapObject(preprocess)))
      case Left(err) => Task.now(Left(LogMessage.Error(s"Can't parse json: $err")))
    }
    task.map { either =>
      either.left.foreach {
        case LogMessage.None => log.info("Save completed")
        case msg => log(msg)
      }
      module.computeNextFirings()
      either
    }
  }

  /**
   * Audits only the retained fields; the update counts as successful when the reply is
   * LogMessage.None.
   */
  override def auditUpdate(user: User, uuid: BsonString, key: BsonValue, doc: Document)
                          (reply: LogMessage): LogMessage = {
    Try(key.asString).toOption.map(_.getValue)
    val Retain = Set("name", "enabled", "constraints", "info", "job")
    val info = doc.filterKeys(Retain.contains).toJson()
    val action = Action(reply == LogMessage.None, AuditId(uuid.getValue), "Updated", Some(info))
    auditAppender.append(AuditMessage(user.name, auditComponent, action))
    reply
  }

  override def add(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] =
    super.add(user, key, doc)

  /**
   * The audit id is the new document's _id, or "Unknown" if it has none; on failure the error
   * message text is recorded in its place.
   */
  override def auditAdd(user: User, key: BsonValue, doc: Document)
                       (reply: Either[LogMessage, Document]): Either[LogMessage, Document] = {
    val Retain = Set("name", "enabled", "constraints", "info", "job")
    val info = doc.filterKeys(Retain.contains).toJson()
    val uuid = reply match {
      case Right(newDoc) => newDoc.get[BsonString]("_id").map(_.getValue).getOrElse("Unknown")
      case Left(msg) => msg.msg
    }
    val action = Action(reply.isRight, AuditId(uuid), "Added", Some(info))
    auditAppender.append(AuditMessage(user.name, auditComponent, action))
    reply
  }

  /**
   * Firings are recomputed once the delete completes, so a removed trigger drops out of the
   * schedule.
   */
  override def delete(user: User, uuid: String): Task[LogMessage] =
    super.delete(user, uuid).map { ret =>
      module.computeNextFirings()
      ret
    }

  /**
   * Triggers enabled without a save (trigger/set-enabled, scheduler.EnableTrigger) get their next fire time, as a save
   * gives it, and the firings are recomputed.
   */
  def enabled(triggers: List[Trigger]): Task[Unit] =
    CalendarManager.loadState().flatMap(module.calendarManager.updateTriggers(_, triggers)).map(_ => module.computeNextFirings())

  /**
   * Loads the calendar state first, because TriggerCalc needs it to compute the next fire time,
   * then merges the result with the stored status.
   */
  private def withStatus(trigger: Trigger): Task[Trigger] =
    for {
      calendarState <- CalendarManager.loadState()
      result <- TriggerCalc.run(module.clock, trigger, calendarState)
      newTrigger <- combine(trigger, result)
    } yield newTrigger

  /**
   * An enabled trigger starts from the stored status, not the incoming one. A CRON error throws
   * and fails the task, so the save never reaches the collection. A disabled trigger keeps its
   * incoming status, with nextFireTime cleared.
   */
  private def combine(trigger: Trigger, result: TriggerCalc.Result): Task[Trigger] =
    for {
      status <- getExistingStatus(trigger)
    } yield {
      val newStatus = if (trigger.enabled)
        result match {
          case NextTime(fireTime) => status.copy(nextFireTime = Some(fireTime))
          case CronError(error) => throw new RuntimeException(s"Invalid CRON: $error")
          case TriggerCalc.Completed => status.copy(nextFireTime = None)
        }
      else trigger.status.copy(nextFireTime = None)

      // Clear inProgress unless the incoming trigger has it set
      val resetCheck = if (!trigger.status.inProgress) newStatus.copy(inProgress = false) else newStatus

      trigger.copy(status = resetCheck)
    }

  /**
   * Users with the mod-scheduler-admin privilege can edit any trigger by id; everyone else gets
   * the base edit filter.
   */
  override protected def getEditFilter(user: User, uuid: BsonString): CodexFilter =
    if (user.privileges contains "mod-scheduler-admin")
      UUIDDocumentManager.withId(uuid)
    else
      super.getEditFilter(user, uuid)

  /**
   * A trigger without an _id is new and starts with a default Status. If an _id is given but not
   * found, loadTrigger raises an error and the save fails.
   */
  private def getExistingStatus(trigger: Trigger): Task[Status] =
    trigger._id match {
      case Some(id) => loadTrigger(id).map(_.status)
      case None => Task.now(Status())
    }

  /**
   * Raises an error when no document has this _id, or when the document fails to decode.
   */
  def loadTrigger(id: String): Task[Trigger] =
    for {
      cltn <- cltnT
      optDoc <- cltn.findO(CodexFilter.Eq("_id", BsonString(id))).firstOptionL
      trigger <- optDoc.map(doc => TriggerIO.decodeTrigger(doc) match {
        case Right(t) => Task.now(t)
        case Left(err) =>
          log.info(s"parse failed in loadTrigger: $err")
          Task.raiseError[Trigger](err)
      }).getOrElse(Task.raiseError(new RuntimeException(s"_id: $id not found")))
    } yield trigger

  /**
   * Uses the first document found with this name; a missing name or a decode failure raises an
   * error.
   */
  def loadTriggerByName(name: String): Task[Trigger] =
    cltnT.flatMap(_.findO(CodexFilter.Eq("name", BsonString(name))).firstOptionL.flatMap { optDoc =>
      optDoc.map(doc => TriggerIO.decodeTrigger(doc) match {
        case Right(t) => Task.now(t)
        case Left(err) =>
          log.info(s"parse failed in loadTriggerByName: $err")
          Task.raiseError[Trigger](err)
      }).getOrElse(Task.raiseError(new RuntimeException(s"name: $name not found")))
    })

  /**
   * Matches triggers that list the calendar as either inclusive or exclusive. Documents that fail
   * to decode are logged and dropped, so the result can be shorter than the logged count.
   */
  def loadTriggersWithCalendar(calendarId: String): Task[Seq[Trigger]] = {
    val inclusive = CodexFilter.Eq("constraints.calendarsInclusive", BsonString(calendarId))
    val exclusive = CodexFilter.Eq("constraints.calendarsExclusive", BsonString(calendarId))
    val combined = CodexFilter.Or(inclusive, exclusive)
    for {
      cltn <- cltnT

      reply <- cltn.findO(combined).toListL
    } yield {
      log.info(s"${reply.size} trigger(s) use calendar $calendarId")
      reply.flatMap(doc => TriggerIO.decodeTrigger(doc) match {
        case Right(t) => Some(t)
        case Left(err) =>
          log.info(s"parse failed in loadTriggersWithCalendar($calendarId): $err")
          None
      })
    }
  }

  /**
   * Removes an _id that is JSON null; an absent or string _id passes through unchanged.
   */
  private def preprocess(obj: JsonObject): JsonObject =
    obj("_id") match {
      case Some(Json.Null) => obj.remove("_id")
      case _ => obj
    }
}
