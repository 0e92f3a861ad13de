/*
 * Serves repository actions over HTTP in two ways: one handler reports which actions a user may
 * take on a given path, and a POST router passes each named action to its action object. Action
 * requests carry a JSON body, except uploads, which are multipart forms. Each action's
 * Task[ActionResult] becomes a JSON response through the shared response helper. To build the
 * action list, the code resolves the path on disk and converts it to a model item. It then
 * branches on file or folder and combines the user's write permission with the matching standard
 * or special actions.
 */
package ambience.repository

import ambience.api.RepositoryAccessChecker
import ambience.gravity.GravityHelper
import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.repository.actions._
import ambience.repository.RepositoryModel._
import ambience.util.HttpUploadHelper
import ambience.util.HttpUploadHelper.FormParts
import com.alvator.arch.param.Template
import com.alvator.arch.{LoggingHelper2, Path}
import com.alvator.gravity.Gravity.BadRequestResponseT
import com.alvator.gravity.GravityResponse
import com.alvator.gravity.GravityRoute
import com.alvator.gravity.GravitySystem
import com.alvator.gravity.Gravity
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import monix.execution.Scheduler
import org.owasp.encoder.Encode

class Actions(module: RepositoryModule) extends LoggingHelper2 {

  implicit val scheduler: Scheduler = Scheduler.global

  // the model's Actions, not this class
  private type Actions = RepositoryModel.Actions
  /**
   * Companion alias, so Actions(canWrite, list) builds the model's value inside this class.
   */
  private val Actions = RepositoryModel.Actions

  /**
   * A missing `path` query parameter gives a 400 response. Otherwise the computed list is
   * serialized by response(in: Actions), and map lifts that plain response back into the Task.
   */
  def actionsRoute(user: User): Gravity.Handler =
    request =>
      request.parameter("path").
        map    (path => getActions(user, path).map(in => response(in))).
        getOrElse(     BadRequestResponseT("Missing parameter `path`"))

  /**
   * Every route is POST and is matched on its path segment alone. The handlers are built per
   * request user, so each action receives that user.
   */
  def actionRoute(user: User): Gravity.Handler =
    GravitySystem.fromRoutes(List(
      GravityRoute.pathOnly(Gravity.POST, "add-folder",        addFolder      (user)),
      GravityRoute.pathOnly(Gravity.POST, "copy-folder",       copyFolder     (user)),
      GravityRoute.pathOnly(Gravity.POST, "move-folder",       moveFolder     (user)),
      GravityRoute.pathOnly(Gravity.POST, "rename-folder",     renameFolder   (user)),
      GravityRoute.pathOnly(Gravity.POST, "delete-folder",     deleteFolder   (user)),
      GravityRoute.pathOnly(Gravity.POST, "delete-multi-files",deleteMultiFiles(user)),
      GravityRoute.pathOnly(Gravity.POST, "acl-folder",        aclFolder      (user)),
      GravityRoute.pathOnly(Gravity.POST, "copy-file",         copyFile       (user)),
      GravityRoute.pathOnly(Gravity.POST, "move-file",         moveFile       (user)),
      GravityRoute.pathOnly(Gravity.POST, "rename-file",       renameFile     (user)),
      GravityRoute.pathOnly(Gravity.POST, "delete-file",       deleteFile     (user)),
      GravityRoute.pathOnly(Gravity.POST, "acl-file",          aclFile        (user)),
      GravityRoute.pathOnly(Gravity.POST, "edit-tags",         editTags       (user)),
      GravityRoute.pathOnly(Gravity.POST, "download-zip",      downloadZip    (user)),
      GravityRoute.pathOnly(Gravity.POST, "download",          download       (user)),
      GravityRoute.pathOnly(Gravity.POST, "upload",            upload         (user)),
      GravityRoute.pathOnly(Gravity.POST, "upload-archive",    uploadArchive  (user))
    ))

  /**
   * The parsed body goes to the action object, and its Task[ActionResult] is turned into a JSON
   * response.
   */
  def addFolder        (user: User): Gravity.Handler = withJsonBody(json => response(AddFolder       (user,json)))
  def copyFolder       (user: User): Gravity.Handler = withJsonBody(json => response(CopyFolder      (user,json)))
  def moveFolder       (user: User): Gravity.Handler = withJsonBody(json => response(MoveFolder      (user,json)))
  def renameFolder     (user: User): Gravity.Handler = withJsonBody(json => response(RenameFolder    (user,json)))
  def deleteFolder     (user: User): Gravity.Handler = withJsonBody(json => response(DeleteFolder    (user,json)))
  def deleteMultiFiles (user: User): Gravity.Handler = withJsonBody(json => response(DeleteMultiFiles(user,json)))
  def aclFolder        (user: User): Gravity.Handler = withJsonBody(json => response(AccessControlFolder(user,json)))
  def copyFile         (user: User): Gravity.Handler = withJsonBody(json => response(CopyFile        (user,json)))
  def moveFile         (user: User): Gravity.Handler = withJsonBody(json => response(MoveFile        (user,json)))
  def renameFile       (user: User): Gravity.Handler = withJsonBody(json => response(RenameFile      (user,json)))
  def deleteFile       (user: User): Gravity.Handler = withJsonBody(json => response(DeleteFile      (user,json)))
  /**
   * withJsonAction is shorthand for the withJsonBody-plus-response pattern used above.
   */
  def aclFile          (user: User): Gravity.Handler = withJsonAction(      AccessControlFile        (user, _))
  def editTags         (user: User): Gravity.Handler = withJsonAction(      EditTags                 (user, _))
  /**
   * These go to withJsonBody without response, so the download actions must produce a
   * Task[GravityResponse] themselves.
   */
  def downloadZip      (user: User): Gravity.Handler = withJsonBody (       DownloadZip              (user, _))
  def download         (user: User): Gravity.Handler = withJsonBody (       Download                 (user, _))
  /**
   * The form parts are extracted by HttpUploadHelper, and the handler's second argument is
   * ignored.
   */
  def upload           (user: User): Gravity.Handler =    HttpUploadHelper.route(parts => _ => response(upload       (user,parts)))
  def uploadArchive    (user: User): Gravity.Handler =    HttpUploadHelper.route(parts => _ => response(uploadArchive(user,parts)))

  def withJsonAction(fn: (Json) => Task[ActionResult]): Gravity.Handler =
    withJsonBody(json => response(fn(json)))

  /**
   * When the request has no JSON body, fn is never called and the result is a 400 "Missing JSON
   * Body".
   */
  def withJsonBody(fn: (Json) => Task[GravityResponse]): Gravity.Handler =
    request =>
      GravityHelper.jsonT(request) flatMap {
        case Some(json) => fn(json)
        case None       => BadRequestResponseT("Missing JSON Body")
      }

  /**
   * Four things are required: a file part "file", a string part "json" that parses, a string
   * "path" field and a boolean "overwrite" field. If any is missing or has the wrong type, the
   * result is an error ActionResult rather than a 400. For example,
   * {"path":"/a","overwrite":"yes"} fails because asBoolean on a string yields None.
   */
  def upload(user: User, parts: FormParts): Task[ActionResult] = {

    val optParams =
      for {
        file      <- parts.getFile("file")
        json      <- parts.getString("json").flatMap(s => parse(s).toOption)
        path      <- json.hcursor.downField("path"     ).focus.flatMap(_.asString)
        overwrite <- json.hcursor.downField("overwrite").focus.flatMap(_.asBoolean)
      } yield Upload.Request(file, Path(path), overwrite)

    optParams match {
      case Some(request) => Upload(user, request)
      case None          => Task.now(ActionResult("error", "Missing parameters"))
    }
  }

  /**
   * The parameter extraction is identical to upload, but the request is handled by UploadArchive.
   */
  def uploadArchive(user: User, parts: FormParts): Task[ActionResult] = {

    val optParams: Option[Upload.Request] =
      for {
        file      <- parts.getFile("file")
        json      <- parts.getString("json").flatMap(s => parse(s).toOption)
        path      <- json.hcursor.downField("path"     ).focus.flatMap(_.asString)
        overwrite <- json.hcursor.downField("overwrite").focus.flatMap(_.asBoolean)
      } yield Upload.Request(file, Path(path), overwrite)

    optParams match {
      case Some(request) => UploadArchive(user, request)
      case None          => Task.now(ActionResult("error", "Missing parameters"))
    }
  }

  /**
   * Only the result's json is used, and a failed Task stays failed.
   */
  def response(a: Task[ActionResult]): Task[GravityResponse] = a.map(ar => GravityResponse.json(ar.json))

  /**
   * An unknown path does not cause an error. It produces canWrite = false with an empty list.
   */
  def getActions(user: User, pathString: String): Task[Actions] = {
    for {
      checker  <- AccessChecker.forT(user)
      optRItem <- DiskRepositoryAPI.getItemT(Path(pathString)).map(_.map(ModelConverter.toModel))
      actions  <- (optRItem map (rItem => getActions(checker, rItem))).getOrElse(Task.now(Actions(canWrite = false, Nil)))
    } yield actions
  }

  def getActions(checker: RepositoryAccessChecker, rItem: RItem): Task[Actions] =
    rItem match {
      case fi: RFile   => getFileActions(checker, fi)
      case fo: RFolder => getFolderActions(checker, fo)
    }

  /**
   * Special actions come before the standard ones in the list. The write flag decides both the
   * filtering of special actions and the choice between the read-write and read-only standard
   * sets.
   */
  def getFileActions(checker: RepositoryAccessChecker, file: RFile): Task[Actions] =
    for {
      write    <- canWrite(checker, file)
      special  <- getSpecialActions(checker.user, write, file)
      standard <- if (write) FileActions.ReadWriteActions(checker, file) else FileActions.ReadOnlyActions(checker, file)
    } yield Actions(write, special.list ++ standard.list)

  /**
   * Without write permission, special actions flagged write are dropped. The path, name and
   * extension are URI-encoded before substitution, and a missing extension becomes "". Each result
   * gets an empty Panel and special = true.
   */
  def getSpecialActions(user: User, write: Boolean, file: RFile): Task[Actions] =
    Task {
      val path:    Path                               = Path(file.path)
      val all:     List[SpecialActions.SpecialAction] = SpecialActions(user, path)
      val actions: List[SpecialActions.SpecialAction] = if (!write) all.filterNot(_.write) else all
      val lookup:  Map[String,String] =
        Map(
          "path" -> escape(path.toString),
          "name" -> escape(path.name),
          "ext"  -> escape(path.extension.getOrElse(""))
        )

      Actions(
        canWrite = write,
        list     =
          actions map { action =>
            // lift makes the lookup return an Option, so only the keys path, name and ext can
            // resolve.
            val url: String = Template(action.url).substitute(lookup.lift)   // TODO missing keys ???
            Action(action.id, action.label, url, Panel(Nil), special = true)
          }
      )
    }

  /**
   * The write check and the child check run in sequence, and the selection after them is pure.
   */
  def getFolderActions(checker: RepositoryAccessChecker, folder: RFolder): Task[Actions] =
    for {
      w           <- canWrite(checker, folder)
      hasChildren <- hasChildren(folder)
      actions     <- Task.now(folderActions(checker, folder, w, hasChildren))
    } yield actions

  /**
   * A folder whose path is exactly "/" gets the root variants. Read-only variants do not receive
   * hasChildren, and only the non-root read-write set receives the checker.
   */
  def folderActions(checker: RepositoryAccessChecker, rf: RFolder, write: Boolean, hasChildren: Boolean): Actions =
    if      (rf.path == "/" && write) FolderActions.RootReadWriteActions(rf, hasChildren)
    else if (rf.path == "/" && !write) FolderActions.RootReadOnlyActions(rf)
    else if (write)          FolderActions.ReadWriteActions(checker, rf, hasChildren)
    else                     FolderActions.ReadOnlyActions(rf)

  /**
   * Both overloads delegate to the checker with the item's path string.
   */
  def canWrite(checker: RepositoryAccessChecker, file: RFile):   Task[Boolean] = checker.canWrite(Path(file.path))
  def canWrite(checker: RepositoryAccessChecker, folder: RFolder): Task[Boolean] = checker.canWrite(Path(folder.path))

  /**
   * Resolves the folder on disk. A path that is not a directory counts as having no children, and
   * any directory entry counts as a child.
   */
  def hasChildren(folder: RFolder): Task[Boolean] =
    Task {
      val f = DiskRepositoryAPI.pathToFile(Path(folder.path))
      if (f.isDirectory) f.list().nonEmpty
      else false
    }

  /**
   * If serialization throws, the action list and the exception are logged, then rethrown to the
   * caller.
   */
  def response(in: Actions): GravityResponse =
    try   { GravityResponse.json(in.json) }
    catch {
      case ex: Exception =>
        log.info("response: " + in)
        log.error(ex.getMessage, ex)
        throw ex
    }

  /**
   * Percent-encodes for a URI component. For example, "/docs/a b" becomes "%2Fdocs%2Fa%20b".
   */
  def escape(s: String): String = Encode.forUriComponent(s)
}
