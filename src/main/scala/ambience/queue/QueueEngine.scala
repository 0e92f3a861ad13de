/*
 * Runs as a worker for one queue. It listens on the event bus for two kinds of event. On an Added
 * event, or a Poll from this process, it claims a request whose job type it supports. It then runs
 * that request in a fiber and routes the result document to complete, fail or timeout handling. A
 * second stream takes Cancelled and Deleted events and cancels the running fiber when the qId
 * matches. The two streams share the atomic `status`: the queue stream writes it, and the control
 * stream reads it to find the fiber to cancel.
 */
package ambience.queue

import ambience.framework.EventBus
import ambience.framework.EventBus.{Message => BusMessage}
import ambience.queue.QueueEvent._
import ambience.queue.QueueManager.JobCancelledException
import ambience.queue.RepliedResultHelper.getError
import com.alvator.arch.LoggingHelper2
import monix.eval.{Fiber, Task}
import monix.execution.Scheduler
import monix.execution.atomic.{Atomic, AtomicAny}
import monix.reactive.Observable
import org.bson.BsonString
import org.mongodb.scala.bson.{BsonString => BsonStringFactory}
import org.mongodb.scala.bson.collection.immutable.Document

object QueueEngine {
  /**
   * Idle means no event is in hand and Waiting means a queue event is being handled. Busy is set
   * only once a job fiber exists, and it keeps that fiber so `doCancel` can stop it.
   */
  sealed trait Status
  case object Idle                                        extends Status
  case object Waiting                                     extends Status
  case class  Busy(qId: QId, cancelableF: Fiber[Unit]) extends Status

  final case class Message(
      eventType: String,
      optQId:    Option[QId] = None,
  ) {
    override def toString: String = s"$eventType $optQId"
    /**
     * Tags the message with the job it ran, so the completion log after `queueUpdate` can print
     * the short id.
     */
    def withQId(qId: QId): Message = copy(optQId = Some(qId))
  }
}

class QueueEngine(manager: SystemQueueManager, engineId: String, queue: Queue) extends LoggingHelper2 {
  import QueueEngine._

  /**
   * Shared by both event streams, so every read and write goes through the atomic. The queue
   * stream returns it to Idle after each event, even if no job was claimed.
   */
  val status: Atomic[QueueEngine.Status] = AtomicAny[QueueEngine.Status](Idle)

  /**
   * Converts the manager's job types to BSON strings once, so `readRequest` can match them against
   * stored documents.
   */
  val AllowedJobTypes: List[BsonString] = manager.jobTypes.toList.map(jt => BsonStringFactory(jt.value))
  val AllowedJobTypesSet: Set[BsonString] = AllowedJobTypes.toSet

  // Queue events: pick up the next request and run it, tracking the engine status
  EventBus.events(isQueueEvent, 100)
    .map(event => Message(event.eventType))
    .tap(msg => log.debug(s"---- $engineId received ${msg.eventType} ----"))
    .tap(status.set(Waiting))
    .mapEval(queueUpdate)
    .tap(status.set(Idle))
    .tap(msg => msg.optQId.foreach(qId => log.debug(s"---- $engineId ${QId.shortId(qId)} completed ----")))
    .completedL
    .onErrorHandleWith(ex => error(s"Queue exception: $ex"))
    .runToFuture(Scheduler.global)

  // Control events: cancel the running job when it is cancelled or deleted
  EventBus.events(isControlEvent, 100)
    .map(msg => Message(msg.eventType, QueueEvent.qId(msg.doc)))
    .filter(isRelevant)
    .tap(msg => log.debug(s"---- $engineId control event received $msg ----"))
    .mapEval(controlUpdate)
    .tap(msg => log.debug(s"---- $engineId control event completed $msg ----"))
    .completedL
    .onErrorHandleWith(ex => error(s"Control exception: $ex"))
    .runToFuture(Scheduler.global)

  //--------------------------------------------------------------------------

  def isQueueEvent(msg: BusMessage): Boolean = msg.eventType match {
    case Added.id   => true
    // Added events are accepted from any system, but a Poll is accepted only when it came from
    // this process's own bus.
    case Poll.id    => msg.systemId == EventBus.systemId
    case _          => false
  }

  def isControlEvent(msg: BusMessage): Boolean = msg.eventType match {
    case Cancelled.id   => true
    case Deleted.id     => true
    case _              => false
  }

  /**
   * A control event passes only while this engine is Busy with the same qId. For example, a
   * Cancelled event for q2 while the engine runs q1, or while it is Idle, is dropped.
   */
  def isRelevant(msg: Message): Boolean = status.get() match {
    case Busy(qId, _) => msg.optQId.contains(qId)
    case _            => false
  }

  //--------------------------------------------------------------------------

  def queueUpdate(msg: Message): Task[Message] =
    (msg.eventType match {
      case Added.id   => processQueue("add", msg)
      case Poll.id    => processQueue("polling", msg)
      case _          => Task.now(msg)
    })
      .onErrorHandleWith(doFailEx(msg))

  def controlUpdate(msg: Message): Task[Message] =
    (msg.eventType match {
      // A control event with no qId does nothing.
      case Cancelled.id => msg.optQId.map(qId => doCancel(qId)).getOrElse(Task.unit)
      case Deleted.id   => msg.optQId.map(qId => doCancel(qId)).getOrElse(Task.unit)
      case _            => Task.unit
    })
      .as(msg)
      .onErrorHandleWith(doFailEx(msg))

  //--------------------------------------------------------------------------

  def processQueue(mode: String, msg: Message): Task[Message] =
    for {
      _       <- debug(s"processQueue $mode")
      // None means no matching request was available, so the message passes through unchanged and
      // no job runs.
      optQreq <- queue.readRequest(engineId, AllowedJobTypesSet)
      msgOut  <- optQreq match {
        case Some(req)  => runQueueRequest(req).as(msg.withQId(req.qId))
        case None       => debug(s"$mode already handled").as(msg)
      }
    } yield msgOut

  protected def runQueueRequest(req: Payload): Task[Unit] = {
    val task =
      for {
        _   <- Task(addEvent(Processing, req.qId))
        _   <- doRun(req.doc).flatMap(result => handleResult(req.copy(doc = result)))
      } yield ()

    for {
      // Without `onCancelRaiseError`, cancelling would leave `join` waiting forever. With it,
      // `join` fails with `JobCancelledException`, which reaches `doFailEx` through `queueUpdate`
      // and marks the job failed. Busy is set after `start` because it needs the fiber.
      fiber   <- task.onCancelRaiseError(new JobCancelledException(QId.shortId(req.qId))).executeAsync.start
      _       <- Task(status.set(Busy(req.qId, fiber)))
      _       <- fiber.join
    } yield ()
  }

  protected def doRun(req: Document): Task[Document] =
    // A missing or unknown jobType gives an error document instead of a failed task, so the
    // outcome still goes through `handleResult` as a reply.
    req.get[BsonString]("jobType").map(_.getValue) match {
      case Some(jobType) =>
        manager.getRunner(JobType(jobType)) match {
          case Some(runner)   => runner.run(req)
          case _              =>
            log.error(s"Unsupported jobType: $jobType")
            Task.now(Document("error" -> BsonStringFactory(s"Unsupported jobType $jobType")))
        }
      case _            =>
        log.error("Missing jobType")
        Task.now(Document("error" -> BsonStringFactory("Missing jobType")))
    }

  /**
   * Sorts the runner's reply by what `getError` finds in it. The job is then marked as timed out,
   * failed with the reported message, or completed with its result written back.
   */
  def handleResult(req: Payload): Task[Unit] = getError(req.doc) match {
    case RepliedResultHelper.JobTimeout     => doJobTimeout(req)
    case RepliedResultHelper.Failed(msg)    => doFail(req, msg)
    case RepliedResultHelper.Success        => doComplete(req)
  }

  private def doJobTimeout(req: Payload): Task[Unit] = {
    val doc = Document("engineId" -> engineId, "qId" -> req.qId.value)
    for {
      _ <- info("job timeout")
      _ <- manager.queue.jobTimeout(req.qId)
      _ <- Task(addEvent(JobTimeout, doc))
    } yield ()
  }

  def doCancel(qId: QId): Task[Unit] = Task(status.get()).flatMap {
    // The backticks compare against the `qId` argument rather than binding a new name, so only the
    // job being cancelled is stopped.
    case Busy(`qId`, cancelableF) => cancelableF.cancel.map { _ => log.info(s"$engineId Cancelled ${qId.value}") }
    case _                        => Task.unit
  }

  private def doComplete(req: Payload): Task[Unit] =
    for {
      _ <- queue.writeResult(req)
      _ <- Task(addEvent(Completed, req.qId, req.doc))
    } yield ()

  private def doFail(req: Payload, msg: String): Task[Unit] = {
    val doc = Document("engineId" -> engineId, "msg" -> msg, "qId" -> req.qId.value)
    for {
      _ <- error(s"Job failed, status=${status.get()}. $msg")
      _ <- manager.queue.failed(req.qId, msg)
      _ <- Task(addEvent(Failed, doc))
    } yield ()
  }

  /**
   * Reads the current qId from `status`, so the job is marked failed only while Busy. The returned
   * message carries that qId, so the completion log still names the job.
   */
  private def doFailEx(msg: Message)(ex: Throwable): Task[Message] = {
    val doc1 = Document("engineId" -> engineId, "msg" -> ex.getMessage)
    for {
      optQId  <- Task(getCurrentQId)
      doc2    <- Task(optQId.map(qId => doc1.updated("qId" -> qId.value)).getOrElse(doc1))
      _       <- error(s"Engine failed, status=${status.get()}. $ex")
      _       <- optQId.map(qId => manager.queue.failed(qId, s"Engine failure, ${ex.getMessage}")).getOrElse(Task.unit)
      _       <- Task(addEvent(Failed, doc2))
      msgOut  <- Task(optQId.map(msg.withQId).getOrElse(msg))
    } yield msgOut
  }

  protected def getCurrentQId: Option[QId] = status.get() match {
    case Busy(qId, _) => Some(qId)
    case _            => None
  }

  protected def info(msg: => String): Task[Unit]  = Task(log.info(s"$engineId $msg"))
  protected def debug(msg: => String): Task[Unit] = Task(log.debug(s"$engineId $msg"))
  protected def error(msg: => String): Task[Unit] = Task(log.error(s"$engineId $msg"))

  implicit class RichOb[T](ob: Observable[T]) {
    /**
     * The by-name overload evaluates its argument once per element. This is why
     * `tap(status.set(Waiting))` sets the status on every event, not once when the stream is
     * built.
     */
    def tap(fn: T => Unit): Observable[T] = ob.mapEval(t => Task { fn(t) } as t)
    def tap(fn: => Unit): Observable[T] = ob.mapEval(t => Task { fn } as t)
  }
}
