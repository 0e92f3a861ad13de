/*
 * Lists the report files under a user's own folder, `User/<name>`, for display. `apply` first gets
 * a primed access checker for the user and loads that user's hidden paths once. It then streams
 * the folder's descendants from the repository, keeping only `.rml` and `.docx` files that are not
 * excluded. Each kept file becomes a `MyReport` with a label, full path and tags.
 */
package ambience.reportportal

import ambience.api.Repository.RFile
import ambience.api.RepositoryAccessChecker
import ambience.module.UserDB.User
import ambience.reportportal.HiddenPaths.excluded
import com.alvator.arch.Path
import monix.eval.Task
import monix.reactive.Observable

object GetMyReports {

  // ---| interface |---

  def apply(user: User): Task[List[MyReport]] =
    Collections.repository2.getPrimedAccessChecker(user)
      .flatMap(checker => apply(checker))

  def apply(checker: RepositoryAccessChecker): Task[List[MyReport]] =
    (for {
      // `fromTask` emits one value, so the exclusion list is loaded once and reused for every file
      // that follows.
      excludes <- Observable.fromTask(HiddenPaths.loadExcluded(checker.user))
      file     <- loadFiles(checker, excludes)
      report   <- Observable.now{MyReport(
        label    = buildLabel(file),
        fullPath = file.path.toString,
        tags     = file.tags,
      )}
    } yield report)
    .toListL

  // ---| implementation |---

  final case class MyReport(
        label     : String
    ,   fullPath  : String
    ,   tags      : Set[String]
    )

  def loadFiles(ac: RepositoryAccessChecker, excludes: List[Path])
  : Observable[RFile] = {
    // The folder is keyed by user name, not user id.
    val prefix = s"User/${ac.user.name}"
    Collections.repository2
      .getDescendantsO(ac, Path(prefix))
      .collect { case file: RFile if isReport(file) && ! excluded(excludes, file.path) =>
        file
      }
  }

  def isReport(file: RFile): Boolean =
    isReport(file.path)

  def isReport(path: Path)  : Boolean =
    path.extension.contains("rml")  ||
    path.extension.contains("docx")

  /**
   * A tag such as "ReportPortal-Label: Monthly_Sales" gives "Monthly Sales". Without such a tag,
   * "q3.rml" gives "q3". If several label tags exist, the Set order decides which one is used.
   */
  def buildLabel(file: RFile): String =
    file
      .tags
      .filter    (_.startsWith("ReportPortal-Label:"))
      .headOption
      .map       { explicitLabel =>
        explicitLabel
          .stripPrefix("ReportPortal-Label:")
          .trim
          .replace   ("_", " ")
      }
      .getOrElse {
        // Any other name is kept whole, extension included.
        if      (file.path.name.endsWith(".rml")  )
                     file.path.name.stripSuffix(".rml")
        else if (file.path.name.endsWith(".docx") )
                     file.path.name.stripSuffix(".docx")
        else         file.path.name
      }
}
