/*
 * Declares the data of a chain-run job and an abstract service for starting, stopping, querying
 * and deleting jobs. A RunRequest names a chain set, chain, init JSON, optional step count and
 * mode; JobDefinition holds these alongside ownership, timing, record count and status. startJob
 * and runBatch return a definition, and list queries stream definitions as Observables.
 */
package ambience.api

import scala.concurrent.duration.FiniteDuration

import ambience.module.UserDB
import com.alvator.arch.Finished
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

object Jobs {

  /**
   * Being a value class, JobId is usually unboxed to its String at runtime, yet the compiler keeps
   * it apart from other strings.
   */
  final case class JobId(value: String)                                                                 extends AnyVal

  final case class RunRequest(chainSetId: String,
                              chainName:  String,
                              init:       Json,
                              stepCount:  Option[Int],
                              mode:       String)

  final case class JobDefinition(id:          JobId,
                                 systemId:    String,
                                 runId:       Int,
                                 ownerId:     String,
                                 owner:       String,
                                 groups:      Set[String],
                                 chainSetId:  String,
                                 chainName:   String,
                                 init:        Json,
                                 stepCount:   Option[Int],
                                 mode:        String,
                                 started:     Long,
                                 lastUpdate:  Long,
                                 stopped:     Option[Long],
                                 recordCount: Long,
                                 description: String,
                                 status:      String) {

    /**
     * Prints init compactly via noSpaces and leaves out ownerId, groups, timestamps and
     * description to keep log lines short.
     */
    override def toString: String =
      s"JobDefinition($id,$runId,owner=$owner,chain=$chainSetId:$chainName,init=${init.noSpaces},mode=$mode,status=$status)"
  }

}

trait Jobs {

  import Jobs._

  def startJob(user: UserDB.User, runRequest: RunRequest): Task[JobDefinition]

  def runBatch(user: UserDB.User, runRequest: RunRequest): Task[JobDefinition]

  /**
   * Unlike the two-argument overload, this one also takes an onStart callback from JobDefinition
   * to Task[Finished].
   */
  def runBatch(user:       UserDB.User,
               runRequest: RunRequest,
               onStart:    JobDefinition => Task[Finished]): Task[JobDefinition]

  def stopJob(user: UserDB.User, id: JobId): Task[Finished]

  def getJobs(chainSetId: String): Observable[JobDefinition]

  def getRunningJobs(): Observable[JobDefinition]

  def getRecentJobs(within: FiniteDuration): Observable[JobDefinition]

  def getJobsByOwner(owner: String): Observable[JobDefinition]

  def getRecentJobsByOwner(owner: String, within: FiniteDuration): Observable[JobDefinition]

  /**
   * Results stream as many Documents, while getLogs returns a single Document; both take a from
   * offset and an optional count.
   */
  def getResults(id: JobId, from: Int, optCount: Option[Int]): Observable[Document]

  def getLogs(id: JobId, from: Int, optCount: Option[Int]): Task[Document]

  def deleteJob(user: UserDB.User, id: JobId): Task[Finished]

}
