/*
 * Runs the queue manager on a "JobQueue" collection and one Queue shared by every QueueEngine, one
 * engine per configured id. Building an instance creates the engines at once, logs, and calls
 * PollRunLater and PollWaitTimeout. Runner classes are loaded only when runnerMap is first used,
 * through jobTypes or getRunner. run stores a request under a new UUID and waits on a
 * QueueJobHandler for its result, while writeRequest returns the id at once. getResult reads the
 * stored document, limited to the calling user, and turns its status into a ResultInfo.
 */
package ambience
package queue

import module.UserDB.User

import com.alvator.arch.Clock
import com.alvator.codex.{CodexCollection, CodexDB, CodexFilter}
import com.alvator.codex.CodexFilter.Eq
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.{BsonDocument, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import java.util.UUID

class SystemQueueManagerImpl(clock: Clock, codexDB: CodexDB) extends SystemQueueManager {

  import SystemQueueManager.*

  /**
   * memoize makes later uses of cltnT share a single collection lookup instead of repeating it.
   */
  lazy val cltnT: Task[CodexCollection] = codexDB.getCodexCollection("JobQueue").memoize

  override lazy val queue: Queue = new Queue(clock, cltnT, expiry)(Scheduler.global)

  /**
   * Created during construction, which forces the lazy queue; every engine gets this manager and
   * the same queue.
   */
  val engines: List[QueueEngine] = buildEngines()
  protected lazy val runnerMap: Map[JobType, JobRunner] = buildRunnerMap()

  override lazy val jobTypes: Set[JobType] = runnerMap.keySet

  override def engineIds: Set[String] = SystemQueueManager.engineIds
  log.info("Running with engines: " + engineIds.toList.sorted.mkString("[", ", ", "]"))

  protected def buildEngines(): List[QueueEngine] = {
    log.info("Building engines")
    (for (engineId <- SystemQueueManager.engineIds) yield new QueueEngine(this, engineId, queue)).toList
  }

  protected def buildRunnerMap(): Map[JobType, JobRunner] = {
    log.info("Building runner map")

    // Uses the context class loader of whichever thread first reads runnerMap.
    def loader(cls: String): Either[String, JobRunner] = {
      load(Thread.currentThread.getContextClassLoader, cls)
    }

    // entries with an empty class name or a class that can't be loaded are skipped
    val all = runners.runners.flatMap { case (k, v) =>
      if (v.nonEmpty) {
        loader(v) match {
          case Right(jobRunner) =>
            Some(JobType(k) -> jobRunner)

          case Left(err) =>
            log.warn(s"Can't load jobRunner: $k->$v: $err")
            None
        }
      }
      else {
        None
      }
    }
    log.info("Running with job runners for " + all.keySet.toList.map(_.value).sorted.mkString("[", ", ", "]"))
    all
  }

  val msg = s"QueueManager running (engines=${engineIds.size} runners=${runners.runners.size})"
  log.info(msg)

  // Runs once for each instance, after the engines exist; PollWaitTimeout is given the same queue
  // the engines use.
  PollRunLater()
  PollWaitTimeout(queue)

  override def run(req: Document): Task[Document] = {
    for {
      wt <- Task(QueueUtil.calculateWaitTimeOutTs(req))
      _ <- Task(log.debug("doRun called with " + req))
      // Each call gets a new random id, so two identical requests become separate queue entries.
      qId <- Task(QId(UUID.randomUUID().toString))
      // The handler takes this call's id and wait timeout, and after the write and the Added
      // event, its getResult supplies what run returns.
      qjh <- Task(new QueueJobHandler(this, qId.value, wt))
      _ <- queue.writeRequest(qId, req, wt)
      _ <- Task(QueueEvent.addEvent(QueueEvent.Added, req))
      res <- qjh.getResult()
    } yield res
  }

  override def writeRequest(req: Document): Task[QId] = {
    for {
      wt <- Task(QueueUtil.calculateWaitTimeOutTs(req))
      qId <- queue.writeRequest(req, wt)
      _ <- Task(QueueEvent.addEvent(QueueEvent.Added, req))
    } yield qId
  }

  override def getResult(user: User, qId: String): Task[ResultInfo] = {
    // Matches on both the id and the owner, so another user's id gives RequestNotFound, just like
    // an id that does not exist.
    val filter = CodexFilter.And(Eq("_id", BsonString(qId)), Eq("request.user", BsonString(user.id)))
    cltnT
      .flatMap(_.findOneO[Document](filter).firstOptionL)
      .map {
        case Some(doc) =>
          // A missing status is read as the string "Unknown" and goes through the same comparisons
          // as any stored status.
          val status = doc.get[BsonString]("status").getOrElse(BsonString("Unknown"))

          // Replied and Completed both count as finished; the answer then depends only on whether
          // a result subdocument is present.
          if (status == Queue.Replied || status == Queue.Completed) {
            doc.get[BsonDocument]("result") match {
              case Some(value) =>
                ResultAvailable(Document(value))

              case None =>
                NoResultAvailable
            }
          }
          else if (status == Queue.Added)
            RequestNotStarted
          else if (status == Queue.Processing)
            ResultNotYetAvailable
          else if (status == Queue.Cancelled)
            RequestCancelled
          else if (status == Queue.Deleted)
            RequestDeleted
          else if (status == Queue.Failed)
            RequestFailed
          else if (status == Queue.WaitTimeout)
            RequestTimedOut
          else if (status == Queue.JobTimeout)
            ResultTimedOut
          else
            // Any status that matches none of the Queue values above ends here.
            NoStatusAvailable

        case None =>
          RequestNotFound
      }
  }

  /**
   * The user appears only in the event payload; queue.delete gets just the id. If the delete
   * fails, the for-comprehension stops before the event is recorded.
   */
  override def delete(user: User, qId: String): Task[Unit] = {
    for {
      _ <- queue.delete(QId(qId))
      _ <- Task(QueueEvent.addEvent(QueueEvent.Deleted, QId(qId), userInfo(user)))
    } yield ()
  }

  override def cancel(user: User, qId: String): Task[Unit] = {
    for {
      _ <- queue.cancel(QId(qId))
      _ <- Task(QueueEvent.addEvent(QueueEvent.Cancelled, QId(qId), userInfo(user)))
    } yield ()
  }

  override def syncWaitTimeout(): Task[Unit] = queue.syncWaitTimeout()

  override def getRunner(jobType: JobType): Option[JobRunner] = runnerMap.get(jobType)

  /**
   * Overload with no user; it cancels without recording a Cancelled event.
   */
  def cancel(qId: String): Task[Unit] = {
    queue.cancel(QId(qId))
  }

  override def getStatus(qId: String): Task[Option[String]] = {
    queue.getStatus(QId(qId))
  }

  override def readResultAndMarkCompleted(qId: String): Task[Option[Document]] = {
    queue.readResultAndMarkCompleted(QId(qId))
  }

  def userInfo(user: User): Document = Document("userId" -> user.id, "userName" -> user.name)

}
