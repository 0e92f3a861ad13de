/*
 * Wraps files from the RML repository as ChoreFileObject values, either for a single path or as
 * the children of a path listed for the current user. The child listing runs a Monix task and
 * blocks until it finishes.
 */
package ambience.etl.chore

import ambience.api.Repository
import ambience.module.CurrentUser
import com.alvator.arch.{Elixir, LoggingHelper2, Path}
import com.alvator.repository.RMLRepository
import monix.execution.Scheduler

object ChoreRepository extends LoggingHelper2:

  implicit val scheduler: Scheduler = monix.execution.Scheduler.global

  val ReadTimeoutSecs = 60

  lazy val repository:    Repository    = Elixir.get[Repository]
  lazy val rmlRepository: RMLRepository = Elixir.get[RMLRepository]

  /**
   * Returns null instead of None when no file exists at the path.
   */
  def getFileJ(path: String): ChoreFileObject                 = getFile(path).orNull
  def getFile(path: String):  Option[ChoreFileObject]         = rmlRepository.getFile(path).map(f => new ChoreFileObject(f))
  def getChildrenJ(path: Path): Array[ChoreFileObject] =
    import scala.concurrent.Await
    CurrentUser.get match
      case Some(user) =>
        // The getFile lookups run inside withUser with the captured user, because the mapping step
        // may run on a thread of the global scheduler.
        val task = repository
          .getChildrenO(user, path)
          .toListL
          .map(
            list => CurrentUser.withUser(user):
                        list
                          .flatMap(ri => getFile(ri.path.toString))
                          .toArray)
        // Blocks the calling thread, and Await throws a timeout exception if the listing takes
        // longer than ReadTimeoutSecs.
        Await.result(task.runToFuture, scala.concurrent.duration.FiniteDuration(ReadTimeoutSecs, scala.concurrent.duration.SECONDS))
      case None =>
        log.error(s"No current user defined when loading $path")
        Array.empty
