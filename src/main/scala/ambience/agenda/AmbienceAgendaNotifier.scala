/*
 * Stores agenda items as documents in one Codex collection and keeps the earliest accepted start
 * minute in a metadata collection, with a cached Task for that minute. The companion builds the
 * notifier and runs init, which creates an ascending index on "when" before the instance is handed
 * out. notify checks the start minute and then inserts the item as Ready. cancel and setStatus
 * change an item's status by id, and getEligibleSince reads Ready items from a given minute up to
 * now. setStart swaps the cached value before writing it to the metadata collection.
 */
package ambience.agenda

import Agenda._
import Agenda.Status._
import AmbienceAgenda._
import com.alvator.arch.LoggingHelper2
import com.alvator.codex._
import com.alvator.codex.CodexFilter._
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document

// Agenda notifier keeping its items and the next start minute in Codex collections
class AmbienceAgendaNotifier private (codexDB: CodexDB, config: Config)
    extends Notifier[Task] with LoggingHelper2 {

  implicit val scheduler: Scheduler = Scheduler.global

  private val cltnT = codexDB getCodexCollection config.collection
  private val metaT = codexDB getCodexCollection config.metadata

  /**
   * An unmemoized Task, so each run repeats the metadata query until setStart replaces it with a
   * constant Task.
   */
  private var nextStart = doGetStart
  val NextStartFilter = Eq("_id", BsonString("nextStart"))

  def init(): Task[AmbienceAgendaNotifier] =
    for {
      cltn <- cltnT
      _ <- cltn createIndexT CodexIndex.Ascending("when")
    } yield this

  // Evaluations

  def isActive(listenerId: ListenerId): Task[Boolean] = {
    val listener = Eq("listenerId", BsonString(listenerId.value))
    val active = Eq("status", BsonString(Ready))

    for {
      cltn <- cltnT
      opt <- cltn.findO(And(listener, active)).firstOptionL
    } yield opt.nonEmpty
  }

  // Notifier interface

  def notify(when: EpochMinute, listenerId: ListenerId, state: Json): Task[ItemId] = {
    // Validate that when >= nextStart
    nextStart flatMap { ns =>
      // With nextStart 100, a when of 99 fails the Task and a when of 100 is inserted.
      if (when.value < ns.value)
        Task raiseError new IllegalArgumentException(s"$when < nextStart ($ns)")
      else {
        val id = BsonObjectId()

        val doc = Document(
          "_id" -> id,
          "when" -> BsonInt32(when.value),
          "ts" -> BsonDateTime(when.value.toLong * 60 * 1000),  // to milliseconds
          "listenerId" -> BsonString(listenerId.value),
          "status" -> BsonString(Ready),
          "state" -> BsonDocument(state.noSpaces)
        )

        for {
          cltn <- cltnT
          _ <- cltn insertOneT doc
        } yield ItemId(id.getValue.toHexString)
      }
    }
  }

  /**
   * Runs detached, so the caller gets no completion or error. Only items still Ready are switched
   * to Cancelled.
   */
  def cancel(id: ItemId): Unit = {
    val filter = And(Eq("_id", BsonObjectId(id.value)), Eq("status", BsonString(Ready)))
    (cltnT flatMap { cltn =>
      cltn updateOneT (filter, CodexUpdate.Set("status", BsonString(Cancelled)))
    }).runAsyncAndForget
  }

  def setStatus(id: ItemId, status: String, optResult: Option[Agenda.Result]): Task[Unit] = {
    val filter = Eq("_id", BsonObjectId(id.value))
    val upa = CodexUpdate.Set("status", BsonString(status))
    val update =
      // The result JSON is stored as a nested document under "result" in the same update as the
      // status.
      optResult map { json =>
        CodexUpdate.Combine(upa, CodexUpdate.Set("result", Document(json.value.noSpaces).toBsonDocument))
      } getOrElse
        upa

    for {
      cltn <- cltnT
      _ <- cltn updateOneT (filter, update)
    } yield ()
  }

  def getEligibleSince(when: EpochMinute): Task[Seq[Item]] =
    for {
      // Now is read when the Task runs, so the upper bound moves with each run.
      now <- Task { EpochMinute.now }
      filter <- Task {
        And(Gte("when", BsonInt32(when.value)), Lte("when", BsonInt32(now.value)), Eq("status", BsonString(Ready)))
      }
      cltn <- cltnT
      items <- cltn.findO(filter, CodexFindOptions.sorts(CodexFindOptions.Ascending("when")))
        .flatMap { doc => Observable.fromIterable(buildItem(doc)) }
        .toListL
    } yield items

  def getStart: Task[EpochMinute] = nextStart

  def doGetStart: Task[EpochMinute] =
    for {
      cltn <- metaT
      optReply <- cltn.findO(NextStartFilter).firstOptionL
    } yield {
      // If there is no nextStart document or field, the start is 0 and every minute passes the
      // notify check.
      val nextStart = optReply flatMap { _.get[BsonInt32]("nextStart") } map (_.getValue) getOrElse 0
      EpochMinute(nextStart)
    }

  def setStart(when: EpochMinute): Task[Unit] = {
    // Update the cached value first
    nextStart = Task now when

    val updates = CodexUpdate.Set("nextStart", BsonInt32(when.value))

    for {
      cltn <- metaT
      _ <- cltn updateOneT (NextStartFilter, updates)
    } yield ()
  }

  /**
   * A missing or wrongly typed field, or state that fails to parse, gives None, so
   * getEligibleSince skips that document.
   */
  private def buildItem(doc: Document): Option[Item] =
    for {
      id <- doc.get[BsonObjectId]("_id") map { v => ItemId(v.getValue.toHexString) }
      when <- doc.get[BsonInt32]("when") map { v => EpochMinute(v.getValue) }
      listenerId <- doc.get[BsonString]("listenerId") map { v => ListenerId(v.getValue) }
      state <- doc.get[BsonDocument]("state") flatMap { v => parse(v.toJson).toOption }
    } yield Item(id, when, listenerId, state)

}

object AmbienceAgendaNotifier {

  def apply(codex: CodexDB, config: Config): Task[AmbienceAgendaNotifier] =
    new AmbienceAgendaNotifier(codex, config).init()

}
