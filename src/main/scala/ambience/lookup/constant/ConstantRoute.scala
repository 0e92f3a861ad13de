/*
 * Serves lookup constants over HTTP: listing and fetching a constant by name need no moderator
 * check, while uploads and the remaining document operations from the UUID document route require
 * a moderator user of the lookup module. All handlers share one lazily created ConstantManager. An
 * upload goes from the form through handleUpload, which parses the file, checks its shape,
 * optionally deletes the existing constant and then stores the json under the form's name.
 */
package ambience.lookup.constant

import ambience.codex.UUIDDocumentRoute
import ambience.gravity.GravityHelper.seg1
import ambience.lookup.LookupModule
import ambience.module.RouteHelper.withModUser
import ambience.module.UserDB.User
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.gravity.{GravityResponse, GravityRoute, GravitySystem}
import com.alvator.gravity.Gravity.*
import com.alvator.gravity.GravityRoute.{all, path}
import io.circe.generic.auto.*
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

object ConstantRoute extends LoggingHelper2:

  /**
   * Used only to validate an upload: the file must be a json object with string fields name and
   * jsonString, and the decoded values are discarded.
   */
  final case class UploadStructure(name: String, jsonString: String)

  lazy val constantManager = ConstantManager()

  lazy val docRoute: UUIDDocumentRoute =
    UUIDDocumentRoute(constantManager, writeGroup = "mod-lookup")

  lazy val route: Handler =
    GravitySystem.fromRoutes(routes)

  lazy val routes: List[GravityRoute] = List(
    path("list", listConstants),
    path("value/*", getConstant),
    path(POST, "upload", withModUser(LookupModule.id)(upload)),
    all(withModUser(LookupModule.id)(docRoute.route(_).handler))
  )

  def listConstants: Handler =
    _ => constantManager.listConstants().map(GravityResponse.json(_))

  def getConstant: Handler =
    seg1: name =>
      // seg1 gives the path segment after value/, and a missing constant yields 404.
      _ => constantManager.getByName(name.value).map:
        case Some((_, json)) => GravityResponse.json(json)
        case None => NotFoundResponse

  def upload(user: User): Handler =
    request =>
      request.formParameter("name").map: name =>
        val overwrite = request.formParameter("overwrite").getOrElse("false")
        log.info(s"upload by ${user.name} parameters: name=$name, overwrite=$overwrite")
        request.formItems.get("file") match
          case Some(file: FileUploadItem) => handleUpload(user, file.data.bytes, name, overwrite)
          // A file field that is not an uploaded file, such as a plain text field, is rejected
          // like a missing one.
          case Some(_)                    => BadRequestResponseT("Can't read file")
          case None                       => BadRequestResponseT("Can't read file")
      .getOrElse:
        BadRequestResponseT("Missing constant item 'name'")

  def handleUpload(user: User, bytes: Array[Byte], name: String, overwrite: String): Task[GravityResponse] =
    // Bytes are read as UTF-8, and text that is not json ends in Decode json failed.
    io.circe.parser.parse(String(bytes, "UTF-8")) match
      case Right(constantJson) =>

        // only checks that the upload has the expected shape; the json itself is stored
        constantJson.as[UploadStructure] match
          case Right(_) =>

            // Only the exact string true deletes first, so absent, false or TRUE all skip
            // deletion.
            val tPreparation = if overwrite != "true" then Task.now(LogMessage.None) else
              constantManager.deleteByName(user, name)

            tPreparation.flatMap: message =>
              // Any message other than LogMessage.None counts as a failed deletion and stops
              // before adding.
              if (message != LogMessage.None) then
                log(message)
                BadRequestResponseT("Overwrite removal failed")

              else
                // The form name replaces the upload's name field, so {"name":"a","jsonString":"x"}
                // uploaded as b is stored with name b.
                val newDoc = org.mongodb.scala.bson.Document(
                  constantJson
                    .mapObject(_.add("name", io.circe.Json.fromString(name)))
                    .noSpaces)

                constantManager
                  .add(user, BsonString(name), newDoc)
                  .map:
                    case Right(_) =>
                      GravityResponse()

                    case Left(msg) =>
                      log(msg)
                      // This runs inside map, so the plain response is used rather than the Task
                      // form.
                      BadRequestResponse("Add failed")

          case Left(err) =>
            log.error(s"Cannot decode uploaded file as a constant: $err")
            BadRequestResponseT("Decode constant failed")

      case Left(err) =>
        log.error(s"Cannot decode uploaded file as json: $err")
        BadRequestResponseT("Decode json failed")
