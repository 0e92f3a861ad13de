/*
 * Collects, for each of the user's roles, report files reached three ways: files tagged
 * ReportPortal-<role>, report descendants of folders with that tag, and reports under Role/<role>.
 * The User overload first primes an access checker that every repository query then uses. Each
 * path is checked against the user's hidden paths and becomes a MyTaggedReport labelled from its
 * tags or file name. Records are de-duplicated whole, so one file reached through two roles
 * appears once per role.
 */
package ambience.reportportal

import ambience.api.Repository.{RFile, RFolder, RItem}
import ambience.api.RepositoryAccessChecker
import ambience.module.UserDB.User
import com.alvator.arch.Path
import monix.eval.Task
import monix.reactive.Observable

object GetTaggedReports:
  final case class MyTaggedReport(role: String, label: String, fullPath: String)

  def apply(user: User): Task[List[MyTaggedReport]] =
    Collections.repository2.getPrimedAccessChecker(user).flatMap(apply(_))

  def apply(ac: RepositoryAccessChecker): Task[List[MyTaggedReport]] =
    val files =
      for
        // Hidden paths are loaded once here and reused for every role and source.
        excludes <- Observable.fromTask(HiddenPaths.loadExcluded(ac.user))
        role     <- Observable.fromIterable(ac.user.roles.map(_.name))
        path <-
          getFromFilesByTag(ac, role)
            ++ getFromFoldersByTag(ac, role)
            ++ getFromRolesByTag(ac, role)
        ret <- loadReportFile(ac.user, excludes, role, path)
      yield ret

    files.toListL.map(_.distinct)

  def getFromFilesByTag(ac: RepositoryAccessChecker, role: String) =
    Collections.repository2.getFileItemsByTagO(ac, s"ReportPortal-$role")

  def getFromFoldersByTag(ac: RepositoryAccessChecker, role: String) =
    for
      folder <- Collections.repository2.getFoldersByTagO(ac, s"ReportPortal-$role")
      path   <- Collections.repository2.getDescendantsO(ac, folder).flatMap(keepReports)
    yield path

  def getFromRolesByTag(ac: RepositoryAccessChecker, role: String): Observable[RItem] =
    val prefix = s"Role/$role"
    Collections.repository2
      .getDescendantsO(ac, Path(prefix))
      .collect { case x: RFile if GetMyReports.isReport(x) => x }

  def loadReportFile(
    user: User,
    excludes: List[Path],
    role: String,
    item: RItem,
  ): Observable[MyTaggedReport] =
    // Files found by tag alone have not yet been checked with isReport, so this check and the
    // hidden-path exclusion both apply to every source.
    if !GetMyReports.isReport(item.path) || HiddenPaths.excluded(excludes, item.path) then
      Observable.empty
    else
      Observable.now(MyTaggedReport(role, getLabel(item), item.path.toString))

  def keepReports(item: RItem): Observable[RItem] = {
    if GetMyReports.isReport(item.path) then Observable.now(item) else Observable.empty
  }

  // An explicit "ReportPortal-Label:" tag wins over the file name
  def getLabel(item: RItem): String = {
    // Tags are a Set, so when several carry the label prefix, which one wins is not fixed. For
    // example, "ReportPortal-Label: Monthly_Sales" becomes "Monthly Sales".
    getTags(item)
      .filter(_.startsWith("ReportPortal-Label:"))
      .headOption
      .map(explicitLabel =>
        explicitLabel.stripPrefix("ReportPortal-Label:").trim().replace("_", " ")
      )
      .getOrElse(item.path.withoutExtension.name)
  }

  def getTags(item: RItem): Set[String] = item match
    case r: RFile   => r.tags
    case r: RFolder => r.tags
