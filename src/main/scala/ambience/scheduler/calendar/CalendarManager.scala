/*
 * Stores calendars in a document collection and keeps the triggers that use a calendar in step
 * with it. The companion decodes stored documents into Calendar values and loads every document
 * with a "name" field into a CalendarState. Undecodable documents are logged and dropped. The
 * class plugs into the audited UUID document manager, supplying the unique key, collection and id
 * rules. Saving parses the JSON as a Calendar, stores it through the base save, then starts a
 * background recalculation of each dependent trigger's next fire time.
 */
package ambience.scheduler.calendar

import ambience.codex.{AuditedUUIDDocumentManager, DocumentManager, UUIDDocumentManager}
import ambience.module.UserDB.User
import ambience.scheduler.Collections.calendarCltnT
import ambience.scheduler.Model.Trigger
import ambience.scheduler.{CalendarModel, SchedulerModule}
import ambience.scheduler.CalendarModel.{Calendar, decoder, encoder}
import ambience.scheduler.trigger.TriggerCalc
import ambience.scheduler.trigger.TriggerCalc.{Completed, CronError, NextTime}
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.arch.LogMessage.{Error, ErrorEx, None => LMNone}
import com.alvator.codex.{CodexCollection, CodexFilter}
import io.circe.Json
import io.circe.parser.decode
import io.circe.syntax._
import monix.execution.Scheduler
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonNull, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

object CalendarManager extends LoggingHelper2 {

  /**
   * A decode failure is logged and gives None, so loadState's flatMap skips bad documents instead
   * of failing the whole load.
   */
  def extract(doc: Document): Option[Calendar] =
    decode[CalendarModel.Calendar](doc.toJson()) match {
      case Right(cal) => Some(cal)
      case Left(err) => log.error(s"Can't extract $err"); None
    }

  def loadState(): Task[CalendarState] = {
    val filter = CodexFilter.Exists("name")
    for (coll <- calendarCltnT;
         reply <- coll.findO(filter).toListL)
      yield CalendarState(reply.flatMap(extract))
  }
}

class CalendarManager(module : SchedulerModule) extends AuditedUUIDDocumentManager with LoggingHelper2
{
  /**
   * The global scheduler runs the Tasks started with runToFuture, in init and in save.
   */
  implicit lazy val scheduler: Scheduler = Scheduler.global

  lazy val auditAppender = module.auditAppender
  lazy val auditComponent = SchedulerModule.AuditComponent

  lazy val uniqueKey: String = "name"
  lazy val extension: String = ".calendar.json"
  lazy val cltnT: Task[CodexCollection] = calendarCltnT

  // init starts when the instance is built and is not awaited, so its outcome is not observed
  // here.
  init().runToFuture

  def extract(doc: Document): Option[Calendar] =
      CalendarManager.extract(doc)

  /**
   * The whole calendar state is reloaded, not only calendarId, because TriggerCalc is given the
   * full CalendarState.
   */
  def updateTriggersFor(calendarId: String): Task[Unit] =
    for {
      _             <- Task(log.info(s"updateTriggersFor($calendarId)"))
      calendarState <- CalendarManager.loadState()
      triggers      <- module.triggerManager.loadTriggersWithCalendar(calendarId)
      _             <- updateTriggers(calendarState, triggers)
    } yield ()

  //// TODO: what if trigger gets disabled?
  def updateTriggers(calendarState: CalendarState, triggers: Seq[Trigger]): Task[Unit] = {
    // TriggerCalc's result picks the write: NextTime sets nextFireTime, Completed clears it to
    // None, and CronError writes nothing. Each changed trigger goes through updateMongoDBFireTime.
    // The emitted values are collected and discarded, so the Task ends after every write.
    val fs = Observable.fromIterable(triggers).flatMap(trigger => {
      log.info(s"updateTriggers ${trigger.name} enabled=${trigger.enabled}")
      val tc = new TriggerCalc(module.clock, trigger, calendarState)
      val optUpdated = tc.run() match {
        case NextTime(newTime) =>
          log.info(s"Trigger time changed to $newTime")
          Some(trigger.copy(status = trigger.status.copy(nextFireTime = Some(newTime))))
        //// TODO: decide when (if) to unset a cron error
        case CronError(_) =>
          log.info(s"Trigger time not changed due to pre-existing cron error")
          None
        case Completed =>
          log.info(s"Trigger time unset as completed")
          Some(trigger.copy(status = trigger.status.copy(nextFireTime = None)))
      }
      optUpdated.map(module.updateMongoDBFireTime).getOrElse(Observable.empty)
    })
    fs.toListL.map(_ => ())
  }

  override def save(user: User, json: Json): Task[Either[LogMessage, Json]] = {
    log.info(s"save: ${json.noSpaces}")

    val ret = json.as[Calendar] match {
      case Right(calendar) =>
        // The base save gets the re-encoded Calendar, so JSON fields outside the model are not
        // stored.
        super.save(user, calendar.asJson).map {reply =>
          // trigger recalculation runs in the background once the calendar is stored
          calendar._id.foreach(id => updateTriggersFor(id).runToFuture)
          reply
        }
      case Left(err) =>
        Task.now(Left(Error(s"Can't parse json: $err")))
    }

    // Left(LMNone) marks success and is logged as completed. Other Left messages are logged as
    // they are, and a Right passes through silently.
    ret.map { reply =>
      reply match {
        case Left(LMNone) => log.info("Save completed")
        case Left(msg)    => log(msg)
        case _ =>
      }
      reply
    }
  }

  /**
   * A null or absent _id both mean no id. A non-string id, such as an ObjectId, is rejected.
   */
  override protected def extractId(doc: Document): Either[LogMessage, Option[BsonString]] = {
    doc.get[BsonValue]("_id") match {
      case Some(bs: BsonString) => Right(Some(bs))
      case Some(bn: BsonNull)   => Right(None)
      case Some(x) => Left(Error(s"Invalid id: $x"))
      case None => Right(None)
    }
  }

  override def update(user: User, id: BsonString, key: BsonValue, doc: Document): Task[LogMessage] = {
    log.info(s"updating $key")
    // The filter needs both the id and an existing unique key field, so a document without "name"
    // is not matched or replaced.
    val filter = CodexFilter.And(UUIDDocumentManager.withId(id), DocumentManager.exists(uniqueKey))
    // the calendar's JSON has no owner, so the stored one is kept
    cltnT.flatMap(coll => coll.findO(filter).firstOptionL.flatMap(stored => coll.replaceOneT(filter,
        stored.flatMap(_.get[BsonString]("owner")).fold(doc)(o => doc.updated("owner" -> o))))
      .map(_ => LMNone)
      .onErrorHandle(ex => ErrorEx("Update failed", ex)))
  }

  /**
   * Failures become ErrorEx messages, so the Task itself does not fail. The document is updated in
   * place through an action on the unique key.
   */
  override def delete(user: User, uuid: String): Task[LogMessage] = {
    log.info(s"deleting $uuid")
    cltnT.flatMap(coll => coll.updateOneT(UUIDDocumentManager.withId(uuid), DocumentManager.deleteAction(uniqueKey))
      .map(_ => LMNone)
      .onErrorHandle(ex => ErrorEx("Delete failed", ex)))
  }

  override def undelete(user: User, uuid: String): Task[LogMessage] = {
    log.info(s"undeleting $uuid")
    cltnT.flatMap(coll => coll.updateOneT(UUIDDocumentManager.withId(uuid), DocumentManager.undeleteAction(uniqueKey))
      .map(_ => LMNone)
      .onErrorHandle(ex => ErrorEx("Undelete failed", ex)))
  }

}
