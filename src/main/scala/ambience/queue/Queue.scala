/*
 * A job queue kept in a document collection, where every job record carries a status and a history
 * log. Producers insert jobs as Added, engines claim one at a time by atomically switching it to
 * Processing with an engine tag, and results move a job to Replied and then Completed when read
 * back. The other methods move single jobs to Cancelled, Deleted, Failed or timeout statuses, and
 * each transition pushes a timestamped history entry. Construction starts a one-time init that
 * creates indexes and fails jobs this system left in Processing; only readRequest waits for that
 * init.
 */
package ambience.queue

import ambience.queue.Queue._
import com.alvator.arch.Elixir
import java.util.UUID.randomUUID
import java.util.regex.Pattern.quote
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.{BsonArray, BsonDateTime, BsonDocument, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import com.alvator.arch.{Clock, LoggingHelper2}
import com.alvator.codex.{CodexCollection, CodexFilter, CodexFindOptions, CodexIndex, CodexUpdate}
import com.typesafe.config.Config

object Queue {
  val Added      = BsonString("Added")
  val Cancelled  = BsonString("Cancelled")
  val Completed  = BsonString("Completed")
  val Deleted    = BsonString("Deleted")
  val Failed     = BsonString("Failed")
  val Processing = BsonString("Processing")
  val Replied    = BsonString("Replied")

  /**
   * These are also status values, but NotFilter does not exclude them, so a job already in
   * JobTimeout, WaitTimeout or Completed can still be moved by waitTimeout, jobTimeout or failed.
   */
  val JobTimeout = BsonString("JobTimeout")
  val WaitTimeout = BsonString("WaitTimeout")

  // Excludes jobs that are already replied, deleted, cancelled or failed
  val NotFilter: CodexFilter = CodexFilter.And(
    CodexFilter.Ne("status",Replied),
    CodexFilter.Ne("status",Deleted),
    CodexFilter.Ne("status",Cancelled),
    CodexFilter.Ne("status",Failed)
  )
}

/**
 * expiryDuration is in milliseconds and is added to runAfter or to the clock's time to form
 * expireAt. History times come from clock, while claim and timeout filters compare against
 * System.currentTimeMillis.
 */
class Queue(clock: Clock, cltnT: Task[CodexCollection], expiryDuration: Long)
    (implicit scheduler: Scheduler)
    extends LoggingHelper2 {
  /**
   * Read on first use, and it prefixes every engine tag written by readRequest so that recovery
   * can find this system's jobs.
   */
  lazy val systemId = Elixir.get[Config].getString("ambience.systemId")

  /**
   * memoize makes index creation and recovery run once, and readRequest reuses that same result on
   * every call. Recovery runs only after all three indexes are created.
   */
  val init = (for {
    cltn <- cltnT
    _    <- cltn.createIndexT(CodexIndex.Ascending("status"))
    _    <- cltn.createIndexT(CodexIndex.ExpireAt("expireAt"))
    _    <- cltn.createIndexT(CodexIndex.Ascending("waitTimeoutAt"))
    _    <- terminateInProgressFromThisSystemId(cltn)
  } yield ()).memoize

  // Starts at construction without blocking. readRequest waits for it; other methods can run before init has finished.
  init.runAsyncAndForget

  /**
   * Marks as Failed every Processing job whose engine tag begins with systemId followed by "[".
   * quote treats the id literally, and the bracket stops prefix clashes: "sys1" matches "sys1[e2]"
   * but not "sys10[e2]".
   */
  def terminateInProgressFromThisSystemId(cltn: CodexCollection): Task[Unit] = {
    val filter1 = CodexFilter.Eq("status",BsonString("Processing"))
    val filter2 = CodexFilter.Regex("engine",s"^${quote(systemId+"[")}")
    val update1 = CodexUpdate.Set("status",BsonString("Failed"))
    val update2 = CodexUpdate.Push("history",
      BsonDocument("action" -> BsonString("Failed"), "at" -> BsonDateTime(System.currentTimeMillis()), "msg" -> BsonString("Shutdown Detected")))
    cltn.updateManyT(CodexFilter.And(filter1,filter2),CodexUpdate.Combine(update1,update2)).map { reply =>
      if (reply.getModifiedCount > 0)
        log.info(s"Terminated in progress jobs after shutdown recovery: ${reply.getModifiedCount}")
    }
  }

  def writeRequest(request: Document, waitTimeoutMs: Long): Task[QId] =
    // The generated UUID string becomes the document _id, so each call makes a new job.
    writeRequest(QId(randomUUID().toString),request,waitTimeoutMs)

  /**
   * waitTimeoutMs is stored as an absolute time in waitTimeoutAt, so callers pass a deadline in
   * epoch milliseconds. Reusing a qid makes the insert fail on the duplicate _id.
   */
  def writeRequest(qid: QId, request: Document, waitTimeoutMs: Long): Task[QId] = {
    val expireAt = calcExpires(request)
    val initialHistory = BsonArray.fromIterable(List(BsonDocument("action" -> "Added", "at" -> BsonDateTime(clock.now))))
    val doc = Document("_id" -> BsonString(qid.value), "request" -> request, "status" -> Added, "expireAt" -> expireAt,
      "waitTimeoutAt" -> BsonDateTime(waitTimeoutMs), "history" -> initialHistory)
    cltnT.flatMap(cltn => cltn.insertOneT(doc).map(_ => qid)).map(_ => qid)
  }

  /**
   * Claims at most one job that is Added, of a listed jobType, whose runAfter is absent or not in
   * the future, and whose wait deadline has not passed. Lowest jobPriority wins, and ties go to
   * the earliest expireAt. Because find and update happen in one operation, two engines cannot
   * claim the same job.
   */
  def readRequest(engineId: String, jobTypes: Set[BsonString]): Task[Option[Payload]] = {
    val statusAdded = CodexFilter.Eq("status",Added)
    val jobTypeIn = CodexFilter.In("request.jobType",jobTypes.toSet)
    val now = BsonDateTime(System.currentTimeMillis())
    val afterNow = CodexFilter.Or(
      CodexFilter.NotExists("request.runAfter"),
      CodexFilter.Lte("request.runAfter",now)
    )
    val notWaitTimedOut = CodexFilter.Gt("waitTimeoutAt",now)
    val filter = CodexFilter.And(statusAdded,jobTypeIn,afterNow,notWaitTimedOut)
    val engineString = s"$systemId[$engineId]"
    val update = CodexUpdate.Combine(
      CodexUpdate.Set("status",Processing),
      CodexUpdate.Set("engine",BsonString(engineString)),
      history("Started")
    )
    val options = CodexFindOptions.Sorts(
      CodexFindOptions.Ascending("request.jobPriority"),
      CodexFindOptions.Ascending("expireAt")
    )
    // attempt lets reads go ahead even if init failed. Only _id and request are read from the
    // reply, and the update does not change them.
    init.attempt.flatMap(_ => cltnT).flatMap(cltn => cltn.findOneAndUpdateT(filter,update,options).map { reply =>
      for {
        doc     <- reply
        id      <- doc.get[BsonString]("_id").map(_.getValue)
        request <- doc.get[BsonDocument]("request")
      } yield Payload(QId(id),Document(request))
    })
  }

  /**
   * Sweeps Added jobs whose waitTimeoutAt is at or before now into WaitTimeout. This is the exact
   * complement of readRequest's strictly-greater check, so a job is either claimable or swept.
   */
  def syncWaitTimeout(): Task[Unit] = {
    val statusAdded = CodexFilter.Eq("status", Added)
    val now = BsonDateTime(System.currentTimeMillis())
    val waitTimedOut = CodexFilter.Lte("waitTimeoutAt",now)
    val filter = CodexFilter.And(statusAdded,waitTimedOut)
    val update = CodexUpdate.Combine(
      CodexUpdate.Set("status",WaitTimeout),
      history("WaitTimeout")
    )
    cltnT.flatMap(cltn => cltn.updateManyT(filter,update).map { res =>
      if (res.getModifiedCount > 0)
        log.info(s"(${res.getModifiedCount}) Jobs found that exceeded wait timeout")
    })
  }

  /**
   * The result is stored only while the job is still Processing. If it was cancelled or timed out
   * meanwhile, zero documents change and the task raises an error.
   */
  def writeResult(result: Payload): Task[Unit] = {
    val filter = CodexFilter.And(
      CodexFilter.Eq("_id",BsonString(result.qId.value)),
      CodexFilter.Eq("status",Processing)
    )
    val update = CodexUpdate.Combine(
      CodexUpdate.Set("status",Replied),
      CodexUpdate.Set("result",result.doc.toBsonDocument),
      history("Finished")
    )
    cltnT.flatMap(cltn => cltn.updateOneT(filter,update).flatMap { reply =>
      if (reply.getModifiedCount == 1L) Task.unit
      else Task.raiseError(new RuntimeException(s"writeResult failed for qid ${result.qId.value}"))
    }).void
  }

  /**
   * Returns None when the job is missing or its status is not a string.
   */
  def getStatus(qid: QId): Task[Option[String]] = {
    val filter = CodexFilter.Eq("_id",BsonString(qid.value))
    cltnT.flatMap { cltn =>
      cltn.findOneO(filter).firstOptionL.map { optDoc =>
        for {
          doc    <- optDoc
          status <- doc.get[BsonString]("status")
        } yield status.getValue
      }
    }
  }

  /**
   * Only the first read after Replied succeeds. Later calls see Completed and return None, while
   * getResult still returns the stored result.
   */
  def readResultAndMarkCompleted(qid: QId): Task[Option[Document]] = {
    val filter = CodexFilter.And(
      CodexFilter.Eq("_id",BsonString(qid.value)),
      CodexFilter.Eq("status",Replied)
    )
    val update = CodexUpdate.Combine(
      CodexUpdate.Set("status",Completed),
      history("Completed")
    )
    cltnT.flatMap(cltn => cltn.findOneAndUpdateT(filter,update).map { reply =>
      for {
        doc    <- reply
        result <- doc.get[BsonDocument]("result")
      } yield Document(result)
    })
  }

  def getResult(qid: QId): Task[Option[Document]] = {
    val filter = CodexFilter.Eq("_id",BsonString(qid.value))
    cltnT.flatMap(cltn => cltn.findOneO(filter).firstOptionL.map { reply =>
      for {
        doc    <- reply
        result <- doc.get[BsonDocument]("result")
      } yield Document(result)
    })
  }

  /**
   * Only a Processing job can be cancelled. Otherwise the call quietly does nothing.
   */
  def cancel(qid: QId): Task[Unit] = {
    val filter = CodexFilter.And(
      CodexFilter.Eq("_id",BsonString(qid.value)),
      CodexFilter.Eq("status",Processing)
    )
    val update = CodexUpdate.Combine(
      CodexUpdate.Set("status",Cancelled),
      history("Cancelled")
    )
    cltnT.flatMap(cltn => cltn.findOneAndUpdateT(filter,update).void)
  }

  /**
   * Does nothing without an error if the job is missing or already Replied, Deleted, Cancelled or
   * Failed. The same holds for jobTimeout and failed.
   */
  def waitTimeout(qid: QId): Task[Unit] = {
    val filter = CodexFilter.And(
      CodexFilter.Eq("_id",BsonString(qid.value)),
      Queue.NotFilter
    )
    val update = CodexUpdate.Combine(
      CodexUpdate.Set("status",WaitTimeout),
      history("WaitTimeout")
    )
    cltnT.flatMap(cltn => cltn.findOneAndUpdateT(filter,update).void)
  }

  def jobTimeout(qid: QId): Task[Unit] = {
    val filter = CodexFilter.And(
      CodexFilter.Eq("_id",BsonString(qid.value)),
      Queue.NotFilter
    )
    val update = CodexUpdate.Combine(
      CodexUpdate.Set("status",JobTimeout),
      history("JobTimeout")
    )
    cltnT.flatMap(cltn => cltn.findOneAndUpdateT(filter,update).void)
  }

  def failed(qid: QId, msg: String): Task[Unit] = {
    val filter = CodexFilter.And(
      CodexFilter.Eq("_id",BsonString(qid.value)),
      Queue.NotFilter
    )
    val update = CodexUpdate.Combine(
      CodexUpdate.Set("status",Failed),
      history("Failed",msg)
    )
    cltnT.flatMap(cltn => cltn.findOneAndUpdateT(filter,update).void)
  }

  /**
   * Only jobs not yet claimed (Added) can be deleted.
   */
  def delete(qid: QId): Task[Unit] = {
    val filter = CodexFilter.And(
      CodexFilter.Eq("_id",BsonString(qid.value)),
      CodexFilter.Eq("status",Added)
    )
    val update = CodexUpdate.Combine(
      CodexUpdate.Set("status",Deleted),
      history("Deleted")
    )
    cltnT.flatMap(cltn => cltn.findOneAndUpdateT(filter,update).void)
  }

  def history(what: String): CodexUpdate =
    CodexUpdate.Push("history",BsonDocument("action" -> BsonString(what), "at" -> BsonDateTime(clock.now)))

  def history(what: String, msg: String): CodexUpdate =
    CodexUpdate.Push("history",BsonDocument("action" -> BsonString(what), "at" -> BsonDateTime(clock.now), "msg" -> BsonString(msg)))

  /**
   * For example, a runAfter of 1000 with an expiryDuration of 500 gives expireAt 1500. Without
   * runAfter, the clock's current time is used instead.
   */
  def calcExpires(request: Document) = request.get[BsonDateTime]("runAfter") match {
    case Some(dt) => BsonDateTime(dt.getValue + expiryDuration)
    case None     => BsonDateTime(clock.now + expiryDuration)
  }
}
