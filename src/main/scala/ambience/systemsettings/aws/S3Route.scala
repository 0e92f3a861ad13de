/*
 * Serves HTTP endpoints that list, save, delete and undelete S3 bucket settings, stored as
 * documents tagged with the category S3Bucket. Every route is wrapped in withModUser, and all
 * routes are combined into one handler. Each request goes to a method that builds a filter scoped
 * to that category and calls the DBManager load, add, update, delete or undelete helpers. It then
 * answers with JSON, an OK or a bad-request response. docToStructure and structureToDoc convert
 * between stored documents and Structure values.
 */
package ambience
package systemsettings
package aws

import ambience.gravity.GravityHelper._
import ambience.module.ProjectConfig
import ambience.module.UserDB.User
import ambience.systemsettings.DBManager._
import ambience.systemsettings.SystemSettingsModule.withModUser
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.CodexFilter.{And, Eq}
import com.alvator.gravity.Gravity.{BadRequestResponseT, Handler, OkResponse, POST, GET}
import com.alvator.gravity.{GravityResponse, GravityRoute, GravitySystem}
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBoolean, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import io.circe.generic.auto._
import io.circe.syntax._

import java.util.UUID

object S3Route extends LoggingHelper2 {

  lazy val projectConfig: ProjectConfig = Elixir.get[ProjectConfig]

  val Category = "S3Bucket"
  /**
   * Every query here is combined with this filter, so these routes never read or change documents
   * of another category.
   */
  val S3Filter = Eq("category", BsonString(Category))

  val routes = List(

    GravityRoute.path(GET, "data", withModUser { user =>
      getS3Data(user)
    }),
    GravityRoute.path(POST, "save", withModUser { user =>
      saveS3Data(user)
    }),
    GravityRoute.path(POST, "delete/*", withModUser { user =>
      deleteS3Data(user)
    }),
    GravityRoute.path(POST, "undelete/*", withModUser { user =>
      undeleteS3Data(user)
    })
  )

  val handler: Handler = GravitySystem.fromRoutes(routes)

  def getS3Data(user: User): Handler = { _ =>

      // Documents that fail conversion produce no element and are simply absent from the returned
      // JSON array.
      load(S3Filter)
        .flatMap(docToStructure)
        .toListL
        .map { all =>
          GravityResponse.json(all.asJson)
        }
      }

  def saveS3Data(user: User): Handler =
    withJsonBody { json => _ =>

      json.as[Structure] match {

        case Right(rawS) =>

          // The name is cut to MaxNameLength before storing; with a limit of 50, a 60-character
          // name keeps its first 50 characters.
          val s = rawS.copy(name = rawS.name.take(projectConfig.MaxNameLength))
          // An empty _id means a new record; structureToDoc then assigns it a fresh UUID.
          if (s._id.isEmpty) add(structureToDoc(s)).as(OkResponse)
          else
            // A non-empty _id must match an existing S3Bucket document, otherwise the request is
            // rejected with "Unknown id" rather than updated.
            load(And(S3Filter, Eq("_id", BsonString(s._id))))
              .headOptionL
              .flatMap {
                case Some(_) => update(structureToDoc(s)).as(OkResponse)
                case None    => BadRequestResponseT("Unknown id")
              }

        case Left(err) =>

          // the body may carry the bucket secret, so only the decoding error is logged
          log.error(s"saveS3 bad json: $err")
          BadRequestResponseT("Bad Json")
      }
    }

  def deleteS3Data(user: User): Handler =
    seg1 { id => req =>

      delete(And(S3Filter, Eq("_id", BsonString(id.value)))).as(OkResponse)
    }

  def undeleteS3Data(user: User): Handler =
    seg1 { id => req =>

      undelete(And(S3Filter, Eq("_id", BsonString(id.value)))).as(OkResponse)
    }

  def docToStructure(doc: Document): Observable[Structure] = {

    // Any missing field, or one stored with another BSON type, makes the whole result None.
    val opt =
      for {
        _id                <- doc.get[BsonString]("_id").map(_.getValue)
        name               <- doc.get[BsonString]("name").map(_.getValue)
        region             <- doc.get[BsonString]("region").map(_.getValue)
        access             <- doc.get[BsonString]("access").map(_.getValue)
        secret             <- doc.get[BsonString]("secret").map(_.getValue)
        bucket             <- doc.get[BsonString]("bucket").map(_.getValue)
        path               <- doc.get[BsonString]("path").map(_.getValue)
        roleArn            <- doc.get[BsonString]("roleArn").map(_.getValue)
        roleSessionName    <- doc.get[BsonString]("roleSessionName").map(_.getValue)
        stsServiceEndpoint <- doc.get[BsonString]("stsServiceEndpoint").map(_.getValue)
        enabled            <- doc.get[BsonBoolean]("enabled").map(_.getValue)
      } yield Structure(
        _id,
        name,
        region,
        access,
        secret,
        bucket,
        path,
        roleArn,
        roleSessionName,
        stsServiceEndpoint,
        enabled,
      )

    // A None becomes an empty Observable, so a malformed document is skipped without an error.
    Observable.fromIterable(opt)
  }

  def structureToDoc(s: Structure): Document = {

    val id = if (s._id.isEmpty) UUID.randomUUID.toString else s._id

    val list: List[(String, String)] =
      List(
        "_id" -> id,
        "category" -> Category,
        "name" -> s.name,
        "region" -> s.region,
        "access" -> s.access,
        "secret" -> s.secret,
        "bucket" -> s.bucket,
        "path" -> s.path,
        "roleArn" -> s.roleArn,
        "roleSessionName" -> s.roleSessionName,
        "stsServiceEndpoint" -> s.stsServiceEndpoint
      )

    // All fields except enabled are stored as strings; enabled is added separately as a BSON
    // boolean.
    Document(list.map(kv => kv._1 -> BsonString(kv._2)))
      .updated("enabled" -> BsonBoolean(s.enabled))
  }
}
