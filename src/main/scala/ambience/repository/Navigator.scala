/*
 * Serves repository tree lookups over HTTP. A request's `path` parameter is resolved for a user
 * into a tree node and returned as JSON. If any step yields nothing, the response is not-found
 * instead. Before the lookup, the user's own User and Temp folders are created on demand, with
 * write access for that user. A file resolves to its parent folder's listing plus the file itself,
 * and a folder resolves to its list of children.
 */
package ambience.repository

import ambience.api.{Repository, RepositoryAccessChecker}
import ambience.module.UserDB.User
import ambience.repository.PanelExtras.Access
import ambience.repository.RepositoryModel.{RFolder, RItem, TreeNode}
import ambience.repository.actions.{ActionHelper, AddFolder}
import cats.data.OptionT
import cats.implicits._
import com.alvator.arch.{Elixir, LoggingHelper2, Path}
import com.alvator.gravity.Gravity.{BadRequestResponseT, Handler, NotFoundResponse}
import com.alvator.gravity.{GravityRequest, GravityResponse}
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable

class Navigator(module: RepositoryModule) extends LoggingHelper2 {
  implicit val scheduler: Scheduler = Scheduler.global
  lazy val repository: Repository = Elixir.get[Repository]

  /**
   * A missing `path` parameter gives a bad-request response before any repository work starts.
   */
  def route(user: User): Handler = (request: GravityRequest) =>
    request parameter "path" map { path =>
      loadPath(user, path) map response } getOrElse BadRequestResponseT("Missing parameter `path`")

  def loadPath(user: User, pathString: String): Task[Option[TreeNode]] = {

    // Each step is lifted into OptionT, so a None from the item lookup skips the remaining steps
    // and ends as a not-found response. The first step only logs and always yields Some.
    val ret = for {
      _       <- OptionT(Task {log.info(user.name  + " " + pathString); Option(())} )
      _       <- ensureDefaultsExist(user, pathString)
      doc     <- OptionT(repository.getItemT(user, Path(pathString)))
      checker <- OptionT(AccessChecker.forT(user) map Option.apply)
      valid   <- OptionT(loadTreeNode(checker, ModelConverter.toModel(doc)) map (_.some))
    } yield valid

    ret.value

  }

  private def ensureDefaultsExist(user: User, pathString: String): OptionT[Task, Unit] =
    // Only exact matches trigger creation: for user "ann", "/User/ann" qualifies, but "/User/ann/"
    // and "/User/ann/x" do not.
    if (defaultPaths(user).contains(pathString))
      OptionT(createFolderIfNotExists(user, pathString) map (_.some))
    else
      OptionT(Task.now(().some))

  private def defaultPaths(user: User): Set[String] =   Set(s"/User/${user.name}", s"/Temp/${user.name}")

  private def createFolderIfNotExists(user: User, pathString: String): Task[Unit] = {
    val path = Path(pathString)
    // The folder and its ACL are written only when no metadata exists for the path, so repeated
    // requests leave an existing folder untouched.
    Metadata(path).flatMap(optMd =>
      if (optMd.isDefined)
        Task.unit
      else
        for {
          _ <- Task(log.info(s"Creating folder $pathString"))
          _ <- AddFolder.doRun(path)
          _ <- ActionHelper.setACL(path, List(Access(s"user-${user.id}", write = true)))
        } yield ())
  }

  private def loadTreeNode(checker: RepositoryAccessChecker, rItem: RItem): Task[TreeNode] = rItem match {
    case f: RepositoryModel.RFile => loadFileTreeNode(checker, f)
    case d: RepositoryModel.RFolder => loadFolderTreeNode(checker, d)
  }

  private def loadFileTreeNode(checker: RepositoryAccessChecker, rFile: RepositoryModel.RFile) = for {
    // The parent folder gets an empty second field because only its path is used here, to list its
    // children.
    parent <- loadFolderTreeNode(checker, RFolder(Path(rFile.path).parent.toString, ""))
  } yield RepositoryModel.FileTreeNode(parent, rFile)

  private def loadFolderTreeNode(checker: RepositoryAccessChecker, rFolder: RepositoryModel.RFolder) = {
    // Children are listed as checker.user, the user the access checker was built for in loadPath.
    val children = repository.getChildrenO(checker.user, Path(rFolder.path)) flatMap { child =>
      Observable.now(ModelConverter.toModel(child)) map (valid => valid)
    }

    children.toListL map (RepositoryModel.FolderTreeNode(rFolder, _))
  }

  def response(in: Option[TreeNode]): GravityResponse = in match {
    case Some(treeNode) => GravityResponse.json(treeNode.json)
    case None => NotFoundResponse
  }

}
