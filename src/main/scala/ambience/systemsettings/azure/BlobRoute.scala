/*
 * Serves HTTP endpoints that list, save, delete and undelete Azure blob container settings kept
 * through DBManager. Each route is wrapped in withModUser and joined into one handler. Documents
 * read from storage become BlobStructure values through docToStructure, and saved values become
 * documents through structureToDoc. Every load, delete and undelete is scoped by BlobFilter, so it
 * only matches entries whose category is AzureBlobContainer.
 */
package ambience.systemsettings.azure

import ambience.gravity.GravityHelper._
import ambience.module.{ProjectConfig, UserDB}
import ambience.systemsettings.DBManager._
import ambience.systemsettings.SystemSettingsModule.withModUser
import ambience.systemsettings.{BlobStructure, DBManager}
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.CodexFilter.{And, Eq}
import com.alvator.gravity.Gravity.{GET, Handler, POST, _}
import com.alvator.gravity._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

object BlobRoute extends LoggingHelper2 {
  lazy val projectConfig: ProjectConfig = Elixir.get[ProjectConfig]

  val Category = "AzureBlobContainer"
  /**
   * Shared by every query here and combined with an _id match for single entries; structureToDoc
   * writes the same category value, so saved entries match it.
   */
  val BlobFilter = Eq("category", BsonString(Category))

  lazy val handler: Handler = GravitySystem.fromRoutes(routes)

  lazy val routes = List(
    GravityRoute.path(GET, "data")(withModUser(getBlobData)),
    GravityRoute.path(POST, "save")(withModUser(saveBlobData)),
    GravityRoute.path(POST, "delete/*")(withModUser(deleteBlobData)),
    GravityRoute.path(POST, "undelete/*")(withModUser(undeleteBlobData))
  )

  /**
   * The user is unused here; withModUser decides whether the handler runs at all.
   */
  def getBlobData(user: UserDB.User): Handler = _ =>
    DBManager.load(BlobFilter)
      .flatMap(docToStructure)
      .toListL
      .map(all => GravityResponse.json(all.asJson))

  def saveBlobData(user: UserDB.User): Handler = withJsonBody(json => _ =>
    json.as[BlobStructure] match {
      case Right(rawS) =>
        // names are cut to the configured maximum length
        val s = rawS.copy(name = rawS.name take projectConfig.MaxNameLength)
        // An empty _id means a new entry, and structureToDoc gives it a random UUID. Any other id
        // goes to update, but only if it names an existing entry of this category.
        if (s._id.isEmpty) add(structureToDoc(s)).as(OkResponse)
        else DBManager.load(And(BlobFilter, Eq("_id", BsonString(s._id)))).nonEmptyL.flatMap { found =>
          // The update is sent only after the lookup found the id under this category, so ids from
          // other categories get a bad request instead.
          if (found) DBManager.update(structureToDoc(s)).as(OkResponse)
          else BadRequestResponseT("Unknown id")
        }
      // Malformed or incomplete JSON is logged and answered with a bad request; nothing is
      // written.
      case Left(err) =>
        log.error(s"saveS3 bad json: $err")
        BadRequestResponseT("Bad Json")
    }
  )

  /**
   * The id is the first path segment after delete/; with no match the response is still OK.
   */
  def deleteBlobData(user: UserDB.User): Handler = seg1(id => _ =>
    DBManager.delete(And(BlobFilter, Eq("_id", BsonString(id.value)))).as(OkResponse)
  )

  def undeleteBlobData(user: UserDB.User): Handler = seg1(id => _ =>
    DBManager.undelete(And(BlobFilter, Eq("_id", BsonString(id.value)))).as(OkResponse)
  )

  /**
   * If any field is missing or has another BSON type, the Option chain is empty and the document
   * is silently left out of the listing.
   */
  def docToStructure(doc: Document): Observable[BlobStructure] = Observable.fromIterable(for {
    _id <- doc.get[BsonString]("_id").map(_.getValue)
    name <- doc.get[BsonString]("name").map(_.getValue)
    clientId <- doc.get[BsonString]("clientId").map(_.getValue)
    secret <- doc.get[BsonString]("secret").map(_.getValue)
    tenantId <- doc.get[BsonString]("tenantId").map(_.getValue)
    storageAccount <- doc.get[BsonString]("storageAccount").map(_.getValue)
    containerName <- doc.get[BsonString]("containerName").map(_.getValue)
    path <- doc.get[BsonString]("path").map(_.getValue)
    enabled <- doc.get[org.mongodb.scala.bson.BsonBoolean]("enabled").map(_.getValue)
  } yield BlobStructure(_id, name, clientId, secret, tenantId, storageAccount, containerName, path, enabled))

  def structureToDoc(s: BlobStructure): Document = {
    // new entries get a generated id
    val id = if (s._id.isEmpty) java.util.UUID.randomUUID.toString else s._id
    val list = List(
      "_id" -> id,
      "category" -> Category,
      "name" -> s.name,
      "clientId" -> s.clientId,
      "secret" -> s.secret,
      "tenantId" -> s.tenantId,
      "storageAccount" -> s.storageAccount,
      "containerName" -> s.containerName,
      "path" -> s.path
    )
    val doc = Document(list.map(kv => kv._1 -> BsonString(kv._2)))
    // The list above holds only strings, so the boolean enabled flag is added separately as a
    // BsonBoolean.
    doc.updated("enabled" -> org.mongodb.scala.bson.BsonBoolean(s.enabled))
  }
}
