/*
 * Turns the queue events for one job id into a single result Document. A stream on the EventBus
 * keeps only messages whose document carries this qId and hands each one to eventBusUpdate, which
 * completes or fails the shared promise. getResult exposes that promise as a Task. Every handler
 * except the wait-timeout one first calls removeWatcher, which cancels the wait timer and the
 * event stream. Because the promise is only completed through try calls or the cancelable, the
 * first outcome wins and later events cannot change it.
 */
package ambience.queue

import ambience.framework.EventBus
import ambience.queue.QueueEvent.{Cancelled, Completed, Deleted, Failed, JobTimeout, Processing}
import ambience.queue.QueueManager.{JobCancelledException, JobDeletedException, JobFailedException, JobTimeoutException, WaitTimeoutException}
import com.alvator.arch.LoggingHelper2
import monix.eval.Task
import monix.execution.{Cancelable, Scheduler}
import monix.execution.atomic.AtomicBoolean
import org.bson.BsonString
import org.mongodb.scala.Document

import scala.concurrent.Promise

class QueueJobHandler(manager: SystemQueueManager,
                      val qId: String,
                      waitTimeoutAtMs: Long) extends LoggingHelper2 {
  log.info(s"QueueJobHandler created ${QId(qId)}")
  /**
   * The stream starts as soon as the handler is constructed. Cancelling this future in
   * removeWatcher stops further event handling.
   */
  val watcher = EventBus.events
    .filter(msg => QueueEvent.qId(msg.doc).contains(QId(qId)))
    .mapEval(msg => eventBusUpdate(msg.eventType, msg.doc))
    .completedL
    .runToFuture(Scheduler.global)
  /**
   * Starts true and is set to false when a Processing or Completed event arrives.
   */
  val isAdded = AtomicBoolean(true)

  val wt = WaitTimeout(this, waitTimeoutAtMs)
  lazy val promise = Promise[Document]()
  /**
   * Cancelling this fails the promise with JobCancelledException, so a cancelled job reaches
   * getResult as that exception.
   */
  lazy val cancelable = Cancelable.fromPromise(promise, JobCancelledException(s"Job QId=$qId Cancelled"))

  /**
   * JobExceptions pass through unchanged. Any other error marks the job failed in the queue, and
   * doFail then raises JobFailedException carrying the original message, so the returned Task
   * fails.
   */
  def getResult(): Task[Document] = {
    Task.deferFuture(promise.future)
      .onErrorRecoverWith {
        case ex: QueueManager.JobException =>
          Task.raiseError(ex)
        case ex: Throwable =>    // For all other Throwables, do defaults
          for {
            _ <- doFail(Document("msg" -> ex.getMessage))
          } yield Document()
      }
  }

  /**
   * Events with an unrecognised type are ignored and leave the promise pending.
   */
  def eventBusUpdate(eventType: String, doc: Document): Task[Unit] = eventType match {
    case Cancelled.id => doCancel()
    case Completed.id => doComplete(doc)
    case Deleted.id => doDelete()
    case Processing.id => doProcessing()
    case JobTimeout.id => doJobTimeout()
    case Failed.id => doJobFail(doc)
    case _ => Task.unit
  }

  def doProcessing(): Task[Unit] = {
    Task(isAdded.set(false))
  }

  def doCancel(): Task[Unit] = {
    for {
      _ <- info("Job Cancel received")
      _ <- Task(cancelable.cancel())
      _ <- removeWatcher()
    } yield ()
  }

  /**
   * The watcher is removed before the promise succeeds, so no later event is handled after the
   * result is delivered.
   */
  def doComplete(doc: Document): Task[Unit] = {
    for {
      _ <- info("Completed received")
      _ <- Task(isAdded.set(false))
      _ <- removeWatcher()
      _ <- Task(promise.trySuccess(doc))
    } yield ()
  }

  def doDelete(): Task[Unit] = {
    for {
      _ <- info("Deleted received")
      _ <- removeWatcher()
      _ <- Task(promise.tryFailure(JobDeletedException(s"Job qId=$qId Deleted ")))

    } yield ()
  }

  def doFail(doc: Document): Task[Unit] = {
    for {
      _ <- info("Failed received")
      _ <- removeWatcher()
      _ <- manager.queue.failed(QId(qId), "QueueJobHandler failure")
      // A missing "msg" field becomes an empty message, e.g. "msg=".
      msg <- Task(doc.get[BsonString]("msg").map(_.getValue).getOrElse(""))
      _ <- Task.raiseError[Unit](JobFailedException(s"Job Failed qId=$qId, msg=${msg}")).void
    } yield ()
  }

  /** Timeout while the job was actually being processed
   */
  def doJobTimeout(): Task[Unit] = {
    for {
      _ <- info("JobTimeout received")
      _ <- removeWatcher()
      // This is false when the promise was already completed, for example by an earlier Completed
      // event.
      success <- Task(promise.tryFailure(JobTimeoutException(s"Job Timeout qId=$qId")))
      _ <- debug(s"JobTimeout fail promise=$success")
    } yield ()
  }

  /** Timeout while still waiting in the queue for the job to start being processed
   */
  def doWaitTimeout(): Task[Unit] = {
    for {
      _ <- info("WaitTimeout received")
      //  Remove job from queue, if it has been added.
      _ <- manager.queue.waitTimeout(QId(qId))
      success <- Task(promise.tryFailure(WaitTimeoutException(s"WaitTimeout qId=$qId")))
      _ <- debug(s"WaitTimeout fail promise=$success")
    } yield ()
  }

  def doJobFail(doc: Document): Task[Unit] = {
    for {
      _ <- info("Job Failed received")
      _ <- removeWatcher()
      msg <- Task(doc.get[BsonString]("msg").map(_.getValue).getOrElse(""))
      success <- Task(promise.tryFailure(JobFailedException(s"Job Failed qId=$qId, msg=${msg}")))
      _ <- debug(s"Job Failed fail promise=$success")
    } yield ()
  }

  def error(msg: => String, ex: Throwable) = Task(log.error(s"${QId(qId)} $msg", ex))
  def info(msg: => String) = Task(log.info(s"${QId(qId)} $msg"))
  def debug(msg: => String) = Task(log.debug(s"${QId(qId)} $msg"))

  /**
   * The wait timer is cancelled first, then the event stream, so neither can act on the job
   * afterwards.
   */
  def removeWatcher() = {
    for {
      _ <- wt.cancelT()
    } yield {
      watcher.cancel()
    }
  }

}
