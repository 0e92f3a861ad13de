/*
 * Defines the operations of a job queue manager and, in the companion, reads its settings from the
 * "ambience.queue" config block: the engine ids, an expiry in milliseconds, and a map from job
 * type name to runner class name. Runner classes are created by reflection in load, and each
 * constructor argument comes from Elixir by parameter type. ResultInfo lists the outcomes a result
 * lookup can report.
 */
package ambience
package queue

import module.UserDB.User

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.typesafe.config.Config
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

import java.util.concurrent.TimeUnit
import scala.jdk.CollectionConverters.ListHasAsScala

trait SystemQueueManager {

  import SystemQueueManager.*

  def queue: Queue

  def run(req: Document): Task[Document]
  def writeRequest(req: Document): Task[QId]

  def getStatus(qId: String): Task[Option[String]]

  def readResultAndMarkCompleted(qId: String): Task[Option[Document]]

  def getResult(user: User, qId: String): Task[ResultInfo]

  def delete(user: User, qId: String): Task[Unit]

  def cancel(user: User, qId: String): Task[Unit]

  def syncWaitTimeout(): Task[Unit]

  def engineIds: Set[String]
  def jobTypes: Set[JobType]

  def getRunner(jobType: JobType): Option[JobRunner]
}

object SystemQueueManager extends LoggingHelper2 {

  import com.alvator.arch.util.ConfigUtil.*
  import io.circe.generic.auto.*
  lazy val config: Config = Elixir.get[Config].getConfig("ambience.queue")

  /**
   * Built with toSet, so an engine id listed twice in the config yields one entry.
   */
  lazy val engineIds: Set[String] = config.getStringList("manager.engines").asScala.toList.toSet

  lazy val expiry: Long = config.getDuration("manager.expiry", TimeUnit.MILLISECONDS)

  case class RunnerMap(runners: Map[String, String])

  /**
   * Strict val: the config is decoded when the object is first initialised. A decode error is
   * logged and gives an empty map, so the manager still starts, just with no runners.
   */
  val runners: RunnerMap = config.decode[RunnerMap] match {
    case Right(ok) =>
      ok
    case Left(err) =>
      log.error(s"Can't load runners: $err")
      RunnerMap(Map.empty)
  }

  /**
   * Any failure becomes a Left holding the exception's toString. This covers a class that cannot
   * be found, a class without exactly one public constructor, a dependency that cannot be
   * resolved, or an instance that is not a JobRunner (the cast fails).
   */
  def load(loader: ClassLoader, runnerCls: String): Either[String, JobRunner] = {
    def paramInstance(pt: Class[_]): AnyRef = Elixir.get(pt)

    scala.util.Try {
      val cls = Class.forName(runnerCls, true, loader)

      val ctors = cls.getConstructors

      if (ctors.length != 1)
        throw new RuntimeException(s"Class ${cls.getName} has multiple constructors")

      val paramTypes = ctors(0).getParameterTypes

      val ctor = cls.getConstructor(paramTypes: _*)

      // Every constructor parameter type is looked up through Elixir.get, so each one must be
      // registered there before load is called.
      val params = paramTypes.map(paramInstance)
      ctor.newInstance(params: _*).asInstanceOf[JobRunner]
    }.toEither.left.map(_.toString)
  }

  sealed trait ResultInfo
  case class ResultAvailable(doc: Document) extends ResultInfo
  case object RequestNotStarted             extends ResultInfo
  case object NoResultAvailable             extends ResultInfo
  case object ResultNotYetAvailable         extends ResultInfo
  case object RequestNotFound               extends ResultInfo
  case object RequestCancelled              extends ResultInfo
  case object RequestDeleted                extends ResultInfo
  case object RequestFailed                 extends ResultInfo
  case object RequestTimedOut               extends ResultInfo
  case object ResultTimedOut                extends ResultInfo
  case object NoStatusAvailable             extends ResultInfo

}
