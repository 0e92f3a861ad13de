/*
 * Loads a user's hidden-tagged paths and matches other paths against them by their trailing parts.
 */
package ambience
package reportportal

import com.alvator.arch.Path
import monix.eval.Task

import module.UserDB.User

object HiddenPaths {
  def loadExcluded(user: User): Task[List[Path]] = {
    Collections.repository.getByTagO(user, "ReportPortal-Hidden").toListL
  }

  def excluded(excludes: List[Path], path: Path): Boolean = {
    // An empty exclude list excludes nothing.
    excludes exists { exclude => path.parts endsWith exclude.parts }
  }
}
