/*
 * Runs chains as jobs and records each job as one document in the jobs collection. Every run goes
 * through create and then execute. create inserts the definition with status Running. execute
 * loads, builds and runs the chain, sending its messages into the job's logs, then calls finish,
 * which writes the final status, record count and kept results. startJob runs execute in the
 * background and keeps its cancelable in the running map, which stopJob uses. runBatch waits for
 * execute instead and never adds to that map.
 */
package ambience.etl
package job

import ambience.api.Jobs
import ambience.api.Jobs.{JobDefinition, JobId, RunRequest}
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, Finished, LogMessage, LoggingHelper2}
import com.alvator.bson.BsonToJson.{fromJson, toJson}
import com.alvator.codex.CodexFilter.{And, Eq, Gte}
import com.alvator.codex.CodexFindOptions.Descending
import com.alvator.codex.CodexUpdate.{Combine, PushEach, PushOptions, Set as SetField}
import com.alvator.codex.{CodexFilter, CodexFindOptions}
import com.typesafe.config.Config
import io.circe.Json
import monix.eval.Task
import monix.execution.{Cancelable, Scheduler}
import monix.execution.cancelables.SingleAssignCancelable
import monix.reactive.Observable
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document

import java.util.UUID
import scala.collection.concurrent.TrieMap
import scala.concurrent.duration.FiniteDuration
import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * Chain runs as jobs, recorded in ETLJobs: the definition, status (Running, Completed, Failed, Stopped), record count,
 * the first records out (results) and the messages of the run (logs).
 */
class ETLJobs extends Jobs with LoggingHelper2 {
  import ETLJobs._

  private given Scheduler = Scheduler.global
  /**
   * Holds jobs started by startJob in this instance, job id to cancelable. Each entry is removed
   * when its run ends or when stopJob takes it.
   */
  private val running = TrieMap.empty[String, Cancelable]

  def startJob(user: User, runRequest: RunRequest): Task[JobDefinition] =
    for {
      jd <- create(user, runRequest)
      _  <- Task {
              // The cancelable is in the map before the run starts, so stopJob can find it at
              // once. On completion it is removed only if the entry is still this cancelable.
              val c = SingleAssignCancelable()
              running.put(jd.id.value, c)
              c := execute(user, jd).runAsync(_ => running.remove(jd.id.value, c))
            }
    } yield jd

  def runBatch(user: User, runRequest: RunRequest): Task[JobDefinition] =
    runBatch(user, runRequest, _ => Task.now(Finished))

  /**
   * onStart runs after the job is inserted but before its chain starts. The result is the job as
   * finish recorded it.
   */
  def runBatch(user: User, runRequest: RunRequest, onStart: JobDefinition => Task[Finished]): Task[JobDefinition] =
    for {
      jd  <- create(user, runRequest)
      _   <- onStart(jd)
      end <- execute(user, jd)
    } yield end

  /** Only the job's owner stops it. */
  def stopJob(user: User, id: JobId): Task[Finished] =
    for {
      optJd <- getJob(id)
      // The job is cancelled only when the caller owns it and it is in this instance's running
      // map. Cancelling leads execute to record Stopped.
      _     <- Task(optJd.filter(_.ownerId == user.id).flatMap(_ => running.remove(id.value)).foreach(_.cancel()))
    } yield Finished

  def getJobs(chainSetId: String): Observable[JobDefinition] = find(Eq("chainSetId", BsonString(chainSetId)))

  def getRunningJobs(): Observable[JobDefinition] = find(Eq("status", BsonString(Running)))

  def getRecentJobs(within: FiniteDuration): Observable[JobDefinition] = find(since(within))

  def getJobsByOwner(owner: String): Observable[JobDefinition] = find(Eq("owner", BsonString(owner)))

  def getRecentJobsByOwner(owner: String, within: FiniteDuration): Observable[JobDefinition] =
    find(And(Eq("owner", BsonString(owner)), since(within)))

  def getResults(id: JobId, from: Int, optCount: Option[Int]): Observable[Document] =
    // A missing job gives an empty stream. Elements of results that are not documents are dropped.
    Observable.fromTask(getDoc(id)).flatMap { optDoc =>
      Observable.fromIterable(slice(optDoc, "results", from, optCount).collect { case d: BsonDocument => Document(d) })
    }

  /** {_id, status, count (of all messages), logs (the slice asked for)}. */
  def getLogs(id: JobId, from: Int, optCount: Option[Int]): Task[Document] =
    // count is the length of the whole logs array, not of the slice. status is an empty string
    // when the job or its field is missing.
    getDoc(id).map { optDoc =>
      Document("_id" -> BsonString(id.value),
        "status" -> optDoc.flatMap(_.get[BsonString]("status")).getOrElse(BsonString("")),
        "count" -> BsonInt32(slice(optDoc, "logs", 0, None).size),
        "logs" -> BsonArray.fromIterable(slice(optDoc, "logs", from, optCount)))
    }

  /** Only the job's owner deletes it, once it has ended. */
  def deleteJob(user: User, id: JobId): Task[Finished] =
    for {
      cltn <- ETLCollections.jobsCltnT
      // Owner, id and not-Running are one filter. A job that fails any of them is left in place,
      // and Finished is still returned.
      _    <- cltn.deleteOneT(And(withId(id), Eq("ownerId", BsonString(user.id)), CodexFilter.Ne("status", BsonString(Running))))
    } yield Finished

  def getJob(id: JobId): Task[Option[JobDefinition]] = getDoc(id).map(_.flatMap(fromDoc))

  private def getDoc(id: JobId): Task[Option[Document]] =
    ETLCollections.jobsCltnT.flatMap(_.findO(withId(id)).firstOptionL)

  private def find(filter: CodexFilter): Observable[JobDefinition] =
    // Jobs come newest first by started. Documents that fromDoc cannot read are skipped.
    Observable.fromTask(ETLCollections.jobsCltnT)
      .flatMap(_.findO(filter, CodexFindOptions.sorts(Descending("started"))))
      .flatMap(doc => Observable.fromIterable(fromDoc(doc)))

  /**
   * For example, within of one hour keeps jobs whose started is at least now minus 3,600,000 ms.
   */
  private def since(within: FiniteDuration): CodexFilter = Gte("started", BsonDateTime(System.currentTimeMillis - within.toMillis))

  private def create(user: User, rr: RunRequest): Task[JobDefinition] =
    for {
      cltn  <- ETLCollections.jobsCltnT
      // runId numbers the runs of one set and chain. With 2 earlier jobs, the new job gets 3.
      runs  <- cltn.countDocumentsT(And(Eq("chainSetId", BsonString(rr.chainSetId)), Eq("chainName", BsonString(rr.chainName))))
      now   =  System.currentTimeMillis
      credentials = Builder.Credentials(user)
      // started and lastUpdate are the same moment, stopped is None and recordCount is 0. The
      // description is "chainSetId:chainName".
      jd    =  JobDefinition(JobId(UUID.randomUUID.toString), systemId, runs.toInt + 1, user.id, user.name,
                 credentials.groups, rr.chainSetId, rr.chainName, rr.init, rr.stepCount, rr.mode, now, now, None, 0L,
                 s"${rr.chainSetId}:${rr.chainName}", Running)
      _     <- cltn.insertOneT(toDoc(jd))
    } yield jd

  /** Runs the job's chain to its end and records how it ended; gives the job as recorded. */
  private def execute(user: User, jd: JobDefinition): Task[JobDefinition] = {
    val jobLog = new JobLog(jd.id)
    val run: Task[(String, Long, Vector[Document])] =
      ChainSetLoader.getChainSet(user, ChainSetId(jd.chainSetId)).flatMap {
        case None => Task.raiseError(new RuntimeException(s"No chain set ${jd.chainSetId}"))
        case Some(chainSet) =>
          ChainBuilder.buildChain(user, chainSet, jd.chainName, jd.stepCount, jobLog) match {
            case Left(err) => Task.raiseError(new RuntimeException(s"Can't build ${jd.chainName}: $err"))
            case Right(flow) =>
              // Every record is counted but only the first MaxResults are kept. With 250 records
              // out, the count is 250 and 100 are stored.
              flow(Observable.now(initRecord(jd.init))).foldLeftL((0L, Vector.empty[Document])) { case ((n, kept), doc) =>
                (n + 1, if (kept.size < MaxResults) kept :+ doc else kept)
              }.map((n, kept) => (Completed, n, kept))
          }
      }
    // A failure while loading, building or running is written to the job's logs. The job then ends
    // Failed with no count and no results.
    val ended = run.onErrorHandleWith { ex =>
      jobLog(Builder.Position(jd.chainSetId, jd.chainName), LogMessage.ErrorEx(s"Job failed: ${ex.getMessage}", ex), None)
        .as((Failed, 0L, Vector.empty[Document]))
    }
    // doOnCancel covers a cancel from stopJob, which still records the job, as Stopped.
    ended.flatMap((status, n, results) => finish(jd, status, n, results))
      .doOnCancel(finish(jd, Stopped, 0L, Vector.empty).void)
  }

  private def finish(jd: JobDefinition, status: String, count: Long, results: Vector[Document]): Task[JobDefinition] = {
    val now = System.currentTimeMillis
    // The logs array is not touched here, so messages written during the run remain.
    val update = Combine(SetField("status", BsonString(status)), SetField("stopped", BsonDateTime(now)),
      SetField("lastUpdate", BsonDateTime(now)), SetField("recordCount", BsonInt64(count)),
      SetField("results", BsonArray.fromIterable(results.map(_.toBsonDocument))))
    for {
      cltn <- ETLCollections.jobsCltnT
      _    <- cltn.updateOneT(withId(jd.id), update)
      _    <- Task(log.info(s"Job ${jd.id.value} ${jd.description} $status, $count records"))
    } yield jd.copy(status = status, stopped = Some(now), lastUpdate = now, recordCount = count)
  }
}

object ETLJobs extends LoggingHelper2 {
  val Running = "Running"
  val Completed = "Completed"
  val Failed = "Failed"
  val Stopped = "Stopped"

  /** How many output records, and how many messages, a job keeps. */
  val MaxResults = 100
  val MaxLogs = 1000

  /**
   * When the configuration lacks this key, or reading it fails, jobs are recorded with an empty
   * systemId.
   */
  lazy val systemId: String = Try(Elixir.get[Config].getString("ambience.systemId")).getOrElse("")

  def withId(id: JobId): CodexFilter = Eq("_id", BsonString(id.value))

  /** The job's init JSON as the first record (an empty one unless it is an object). */
  def initRecord(init: Json): Document =
    // A JSON array, string or number as init becomes an empty record.
    if (init.isObject) Document(fromJson(init).asDocument) else Document()

  /** Messages of a job: to the server log, and into the job's logs (with the record they are about). */
  final class JobLog(id: JobId) extends Builder.ETLLog {
    def apply(position: Builder.Position, msg: LogMessage, record: Option[ETLRecord]): Task[Unit] = {
      // The entry has time, level, chain and message. The record is added only when one is given.
      val entry = Document("time" -> BsonDateTime(System.currentTimeMillis), "level" -> BsonString(level(msg)),
        "chain" -> BsonString(position.chainName), "msg" -> BsonString(msg.msg)) ++
        record.fold(Document())(r => Document("record" -> r.toBsonDocument))
      for {
        // Each message goes to the server log first and is then pushed into the job's logs. The
        // push options limit the array by MaxLogs.
        _    <- Builder.ServerLog(position, msg, record)
        cltn <- ETLCollections.jobsCltnT
        _    <- cltn.updateOneT(withId(id), PushEach("logs", PushOptions(max = Some(MaxLogs)), entry.toBsonDocument))
      } yield ()
    }
  }

  /**
   * Any other kind of message is stored as Debug.
   */
  def level(msg: LogMessage): String = msg match {
    case _: LogMessage.Error | _: LogMessage.ErrorEx => "Error"
    case _: LogMessage.Warn                          => "Warn"
    case _: LogMessage.Info                          => "Info"
    case _                                           => "Debug"
  }

  /**
   * A negative from counts as 0, and no count means to the end. With 10 entries, from 8 and count
   * 5 give the last 2.
   */
  def slice(optDoc: Option[Document], field: String, from: Int, optCount: Option[Int]): List[BsonValue] = {
    val all = optDoc.flatMap(_.get[BsonArray](field)).map(_.getValues.asScala.toList).getOrElse(Nil)
    val rest = all.drop(math.max(0, from))
    optCount.fold(rest)(rest.take)
  }

  def toDoc(jd: JobDefinition): Document =
    // groups are sorted so they are stored in a stable order. logs and results start empty.
    // stepCount and stopped are written only when present.
    Document("_id" -> BsonString(jd.id.value), "systemId" -> BsonString(jd.systemId), "runId" -> BsonInt32(jd.runId),
      "ownerId" -> BsonString(jd.ownerId), "owner" -> BsonString(jd.owner),
      "groups" -> BsonArray.fromIterable(jd.groups.toList.sorted.map(BsonString(_))),
      "chainSetId" -> BsonString(jd.chainSetId), "chainName" -> BsonString(jd.chainName), "init" -> fromJson(jd.init),
      "mode" -> BsonString(jd.mode), "started" -> BsonDateTime(jd.started), "lastUpdate" -> BsonDateTime(jd.lastUpdate),
      "recordCount" -> BsonInt64(jd.recordCount), "description" -> BsonString(jd.description),
      "status" -> BsonString(jd.status), "logs" -> BsonArray(), "results" -> BsonArray()) ++
      Document(jd.stepCount.map(n => "stepCount" -> BsonInt32(n)).toList ++
        jd.stopped.map(t => "stopped" -> BsonDateTime(t)).toList)

  /**
   * Missing strings read as empty and missing times as 0. runId, stepCount and recordCount accept
   * any BSON number. Any exception gives None.
   */
  def fromDoc(doc: Document): Option[JobDefinition] = Try {
    def str(k: String) = doc.get[BsonString](k).map(_.getValue).getOrElse("")
    def time(k: String) = doc.get[BsonDateTime](k).map(_.getValue)
    def num(k: String) = doc.get[BsonValue](k).collect { case n: BsonNumber => n.longValue }
    JobDefinition(JobId(str("_id")), str("systemId"), num("runId").getOrElse(0L).toInt, str("ownerId"), str("owner"),
      doc.get[BsonArray]("groups").map(_.getValues.asScala.collect { case s: BsonString => s.getValue }.toSet).getOrElse(Set.empty),
      str("chainSetId"), str("chainName"), doc.get[BsonValue]("init").flatMap(toJson).getOrElse(Json.obj()),
      num("stepCount").map(_.toInt), str("mode"), time("started").getOrElse(0L), time("lastUpdate").getOrElse(0L),
      time("stopped"), num("recordCount").getOrElse(0L), str("description"), str("status"))
  }.toOption
}
