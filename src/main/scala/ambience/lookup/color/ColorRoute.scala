/*
 * Serves an HTTP API over a stored collection of named colours, and also supplies the colour
 * registry through getAll. Listing has no user check, while uploads and document operations pass
 * through withModUser for the lookup module. An upload is a JSON object whose string values are
 * turned into hex colour strings by Color. Those pairs are then split against the names already
 * stored: known names get their value updated, and new names are inserted as fresh documents.
 */
package ambience.lookup.color

import ambience.codex.UUIDDocumentRoute

import ambience.lookup.LookupModule

import ambience.module.RouteHelper.withModUser
import ambience.module.UserDB.User

import com.alvator.arch.LoggingHelper2
import com.alvator.codex.{CodexCollection, CodexFilter, CodexUpdate}
import com.alvator.gravity.Gravity
import Gravity.Handler
import com.alvator.gravity.GravityResponse
import com.alvator.gravity.GravityRoute
import com.alvator.gravity.GravitySystem

import com.alvator.ui.ColorsRegistry
import ColorsRegistry.NamedColor

import io.circe.generic.auto._
import io.circe.parser.parse
import io.circe.syntax._
import io.circe.Json

import monix.eval.Task
import monix.reactive.Observable

import org.mongodb.scala.bson.{BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import java.util.UUID.randomUUID

/** Provides an HTTP API for registering and retrieving display colours.
  */
object ColorRoute extends ColorsRegistry.ColorSupplier with LoggingHelper2 {

  import Gravity._

  /**
   * Lazy and shared by getAll, listColors, docRoute and overwrite, so all of them work on the same
   * manager.
   */
  lazy val colorManager = new ColorManager

  def getAll: Observable[NamedColor] =
    colorManager.getAll

  lazy val route: Handler = GravitySystem fromRoutes routes

  lazy val routes: List[GravityRoute] = List(
    GravityRoute path ("list",        listColors),
    GravityRoute path (POST, "upload", withModUser(LookupModule.id)(upload)),
    GravityRoute all (                 withModUser(LookupModule.id)(docRoute.route(_).handler))
  )

  lazy val docRoute: UUIDDocumentRoute = new UUIDDocumentRoute(colorManager, "mod-lookup")

  def listColors: Handler =
    _ => colorManager.
           listColors.
           map(cs => GravityResponse json cs.asJson)

  def upload(user: User): Handler = req =>
    req.formItems.get("file") match {
      // Only a file upload item is accepted; a missing "file" field or one of another form item
      // type gets a 400.
      case Some(file: FileUploadItem) =>
        uploadBytes(user, file.data.bytes)
      case _ =>
        BadRequestResponseT("Missing `file` parameter")
    }

  def uploadBytes(user: User, bytes: Array[Byte]): Task[GravityResponse] =
    // The bytes are decoded as UTF-8, and the top level must be a JSON object; invalid JSON or a
    // non-object is logged with the uploader's name and answered with a 400.
    parse(new String(bytes, Gravity.UTF_8)) match {
      case Right(json) =>
        json.asObject match {
          case Some(obj) =>
            overwrite(
              obj.toList.flatMap(pair)
            ).map(_ => GravityResponse())
          case None =>
            log.error(s"Cannot parse colour palette from ${user.name} as a Json object")
            BadRequestResponseT("Cannot parse colour palette (object expected)")
        }
      case Left(_) =>
        log.error(s"Cannot parse colour palette from ${user.name} as Json")
        BadRequestResponseT("Cannot parse colour palette")
    }

  // Colours whose name is already stored are updated, the others are inserted
  def overwrite(values: List[(String, String)]): Task[Unit] =
    for {
      cltn     <- colorManager.cltnT
      // Stored name values that are not strings are skipped when building the set of existing
      // names.
      names    <- cltn.
                    distinctO("name").
                    toListL.
                    map(_.flatMap((v: BsonValue) => if (v.isString) Some(v.asString.getValue) else None).toSet)
      // The first list holds names already stored (to update), the second holds new names (to
      // insert).
      both     <- Task(values.partition(p => names.contains(p._1)))
      _        <- add(cltn, both._2)
      _        <- update(cltn, both._1)
    } yield ()

  def add(cltn: CodexCollection, values: List[(String, String)]): Task[Unit] =
    if (values.nonEmpty) {

      val docs = values.map { p =>
        // Each new colour gets a random UUID string as its _id.
        Document(
          "_id"   -> BsonString(randomUUID.toString),
          "name"  -> p._1,
          "value" -> p._2
        )
      }

      cltn.
        insertManyT(docs).
        void
    }
    else Task.unit

  def update(cltn: CodexCollection, values: List[(String, String)]): Task[Unit] =
    if (values.nonEmpty) {

      // The nonEmpty check guarantees this match succeeds; updates then run one at a time, each
      // chaining to the next.
      val head :: rem  = values

      val filter = CodexFilter Eq ("name", BsonString(head._1))
      val set    = CodexUpdate Set ("value", BsonString(head._2))

      cltn.
        updateOneT(filter, set).
        flatMap(_ => update(cltn, rem))
    }
    else Task.unit

  /**
   * Gives None when the JSON value is not a string or asColor rejects it.
   */
  def pair(sp: (String, Json)): Option[(String, String)] =
    sp._2.
      asString.
      flatMap(asColor).
      map(c => sp._1 -> c)

  def asColor(s: String): Option[String] =
    Color(s).
      map(_.toHexString)
}
