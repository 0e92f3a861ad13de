/*
 * Serves the regex lookup over HTTP: listing all entries, fetching one by name, uploading a JSON
 * file, and a catch-all document route backed by the same manager. Uploading and the catch-all
 * route require a module user for LookupModule.id, while listing and fetching do not. An upload is
 * parsed as JSON, checked against UploadStructure, and then stored under the form's name, after an
 * optional delete when overwriting.
 */
package ambience.lookup.regex

import ambience.codex.UUIDDocumentRoute
import ambience.gravity.GravityHelper
import ambience.lookup.LookupModule
import ambience.module.RouteHelper.withModUser
import ambience.module.UserDB.User
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.gravity.Gravity.{FileUploadItem, Handler}
import com.alvator.gravity._
import io.circe.generic.auto._
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * HTTP Routes for Regular Expressions
 */
object RegExRoute extends LoggingHelper2 {
   /**
    * Used only to check that the upload has string fields name and value; the decoded value is
    * discarded and the raw JSON is stored.
    */
   final case class UploadStructure(name: String, value: String)

   import com.alvator.gravity.Gravity.{BadRequestResponseT, NotFoundResponse}

   lazy val regExManager: RegExManager = new RegExManager
   /**
    * Shares regExManager, so documents changed here are the same ones that listing, fetching and
    * uploading see.
    */
   lazy val docRoute: UUIDDocumentRoute = new UUIDDocumentRoute(regExManager, "mod-lookup")

   lazy val route: Handler = GravitySystem.fromRoutes(routes)

   lazy val routes: List[GravityRoute] = List(
      GravityRoute.path("list", listRegExs),
      GravityRoute.path("value/*", getRegEx),
      GravityRoute.path(Gravity.POST, "upload", withModUser(LookupModule.id)(upload)),
      GravityRoute.all(withModUser(LookupModule.id)(docRoute.route(_).handler))
   )

   // list
   def listRegExs: Handler = _ => regExManager.listRegExs.map(GravityResponse.json)

   // value/<name>
   import GravityHelper.seg1
   /**
    * seg1 supplies the segment after value/ as the name; only the second element of the found pair
    * is returned, and a miss gives 404.
    */
   def getRegEx: Handler = seg1(
      name => _ => regExManager.getByName(name.value).map {
         case Some((_, json)) => GravityResponse.json(json)
         case None            => NotFoundResponse()
      }
   )

   // upload
   def upload(user: User): Handler = request => {
      request.formParameter("name").map { name =>
         // Only the exact string "true" enables overwrite; "TRUE" or "1" count as no overwrite.
         val overwrite = request.formParameter("overwrite").getOrElse("false")
         log.info(s"upload by ${user.name} parameters: name=$name, overwrite=$overwrite")

         request.formItems.get("file") match {
            case Some(file: FileUploadItem) =>
               handleUpload(user, file.data.bytes, name, overwrite)

            case _ => BadRequestResponseT("Can't read file")
         }
      }.getOrElse(BadRequestResponseT("Missing constant item 'name'"))
   }

   def handleUpload(user: User, bytes: Array[Byte], name: String, overwrite: String): Task[GravityResponse] = {
      io.circe.parser.parse(new String(bytes, "UTF-8")) match {
         case Right(constantJson) => constantJson.as[UploadStructure] match {

            case Right(_) =>
               // The add runs only when this step yields LogMessage.None; any other message stops
               // the upload with 400.
               val tPreparation = if (overwrite == "true") regExManager.deleteByName(user, name) else Task.now(LogMessage.None)
               tPreparation.flatMap {
                  case LogMessage.None =>
                     // The form name replaces the file's name field, so a file with name "a"
                     // uploaded as name=b is stored with name "b".
                     val newDoc = Document(constantJson.mapObject(obj => obj.add("name", io.circe.Json.fromString(name))).noSpaces)
                     regExManager.add(user, BsonString(name), newDoc).map {
                        case Right(_) => GravityResponse()

                        case Left(msg) =>
                           log(msg)
                           Gravity.BadRequestResponse("Add failed")
                     }
                  case msg =>
                     log(msg)
                     BadRequestResponseT("Overwrite removal failed")
               }

            case Left(err) =>
               log.error("Cannot decode uploaded file as a regex: " + err)
               BadRequestResponseT("Decode constant failed")
         }
         case Left(err) =>
            log.error("Cannot decode uploaded file as json: " + err)
            BadRequestResponseT("Decode json failed")
      }
   }

}
