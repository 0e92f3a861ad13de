/*
 * Exposes five POST routes, each wrapped by withModUser for this module so that the handler
 * receives the acting User. Four of them decode a JSON body into a command. They then run one
 * updateManyT over documents that both match the listed ids and are owned by the user, stamp
 * lastModified and lastModifiedBy, and append an audit message. The download route decodes a JSON
 * id list and hands it to SingleDownload or BulkDownload under the user's read filter. It audits
 * the action each download returns. The collection is obtained by running cltnT inside every
 * request's Task.
 */
package ambience.codex

import monix.eval.Task
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonString, BsonValue}

import com.alvator.ext.circe._
import io.circe.Json
import io.circe.parser.decode

import com.alvator.api.AuditAPI._
import com.alvator.arch.{Elixir,LoggingHelper2}
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityRoute, GravitySystem}
import com.alvator.codex.{CodexCollection, CodexFilter, CodexUpdate}

import ambience.batch._
import ambience.gravity.GravityHelper._
import ambience.module.RouteHelper._
import ambience.module.UserDB.User

/** This class presents the RESTful routing part of the interface between the
  * front-end user and the back-end database. It links a set of RESTful
  * actions to those of the CodexCollection API.
  *
  * @param moduleId   an identifier used for routing and auditing
  * @param cltnT  a task yielding the collection
  */
class BulkRoute (moduleId: String, cltnT: Task[CodexCollection]) extends LoggingHelper2 {

  /**
   * Component tag attached to every audit message this class appends.
   */
  lazy val auditComponent = Component(moduleId, "bulk")
  /**
   * Resolved through Elixir.get on first use rather than when the class is constructed.
   */
  lazy val auditAppender = Elixir.get[AuditAppender]

  val routes: List[GravityRoute] = List(
    GravityRoute.path(POST, "set-enabled") {withModUser(moduleId)(setEnabled)},
    GravityRoute.path(POST, "set-roles") {withModUser(moduleId)(setRoles)},
    GravityRoute.path(POST, "set-workgroups") {withModUser(moduleId)(setWorkgroups)},
    GravityRoute.path(POST, "set-labels") {withModUser(moduleId)(setLabels)},
    GravityRoute.path(POST, "download") {withModUser(moduleId)(download)}
  )

  /**
   * Built once at construction from the route list above.
   */
  val handler: Handler = GravitySystem.fromRoutes(routes)

  /**
   * Passed unchanged as the final argument to both SingleDownload and BulkDownload.
   */
  def nameField = "name"

  /**
   * A body that does not decode as SetEnabled yields a bad-request response. Otherwise OkResponse
   * is returned only after the update and the audit append have finished.
   */
  def setEnabled(user: User): Handler =
    withJsonBody { body => _ =>
      body.as[SetEnabled] match {
        case Right(se) =>
          log.info(s"${user.name} setEnabled $se")
          doSetEnabled(user, se).as(OkResponse)
        case _ =>
          BadRequestResponseT("Can't parse SetEnabled")
      }
    }

  def setRoles(user: User): Handler =
    withJsonBody { body => _ =>
      body.as[SetRoles] match {
        case Right(sr) =>
          log.info(s"${user.name} setRoles $sr")
          doSetRoles(user, sr).as(OkResponse)
        case _ =>
          BadRequestResponseT("Can't parse SetRoles")
      }
    }

  def setWorkgroups(user: User): Handler =
    withJsonBody { body => _ =>
      body.as[SetWorkgroups] match {
        case Right(sw) =>
          log.info(s"${user.name} setWorkgroups $sw")
          doSetWorkgroups(user, sw).as(OkResponse)
        case _ =>
          BadRequestResponseT("Can't parse SetWorkgroups")
      }
    }

  def setLabels(user: User): Handler =
    withJsonBody { body => _ =>
      body.as[SetLabels] match {
        case Right(sl) =>
          log.info(s"${user.name} setLabels $sl")
          doSetLabels(user, sl).as(OkResponse)
        case _ =>
          BadRequestResponseT("Can't parse SetLabels")
      }
    }

  def download(user: User): Handler =
    formItems("filename", "extension", "ids") {
      (filename, extension, ids) => _ =>
        log.info(s"${user.name} download $ids as $filename")
        // The ids field is itself a JSON array of strings. It is deduplicated and sorted, so
        // ["b","a","b"] becomes ["a","b"], and anything that is not such an array becomes a Left.
        val idList = decode[List[String]](ids).map { list => list.distinct.sorted}
        idList match {
          // An empty array is rejected before the collection is touched.
          case Right(Nil) =>
            BadRequestResponseT(s"No ids selected")

          // Exactly one distinct id, including a duplicated single id such as ["x","x"], takes the
          // single-document path.
          case Right(head :: Nil) =>
            SingleDownload(
              cltnT,
              extension.stripPrefix(".").trim,
              userReadAccessFilter(user),
              stringToId(head),
              nameField
            )
            .map {result => auditAppender.append(AuditMessage(user.name, auditComponent, result.action)); result.response}

          // Two or more distinct ids are passed to BulkDownload as a set, with the trimmed
          // filename given as its own argument.
          case Right(idList) =>
            Success.bulk(idList, "bulk-download", Some(s"""${filename.trim}.zip"""))
            BulkDownload[Task](
              cltnT,
              extension.stripPrefix(".").trim,
              userReadAccessFilter(user),
              filename.trim,
              idList.map(stringToId).toSet,
              nameField
            )
            .map {result => auditAppender.append(AuditMessage(user.name, auditComponent, result.action)); result.response}

          // Reached when decoding fails.
          case _ =>
            BadRequestResponseT(s"Can't parse ids")
        }
    }

  /**
   * Combining the id filter with ownership means listed ids the user does not own are left
   * unchanged without error. The audit message is appended only after updateManyT succeeds, so a
   * failed update writes no audit entry.
   */
  def doSetEnabled(user: User, se: SetEnabled): Task[Unit] = {
    val filter = CodexFilter.And(userWriteAccessFilter(user), buildIdFilter(se.ids.toSet))
    val update = CodexUpdate.Combine(CodexUpdate.Set("enabled", BsonBoolean(se.b)) +: lastModifiedBy(user))
    val action = Success.bulk(se.ids, "setEnabled", Some(s"${se.b}"))
    val msg = AuditMessage(user.name, auditComponent, action)
    for {
      cltn <- cltnT
      result <- cltn.updateManyT(filter, update)
      _ <- Task.now(auditAppender.append(msg))
    } yield ()
  }

  def doSetRoles(user: User, sr: SetRoles): Task[Unit] = {
    val filter = CodexFilter.And(userWriteAccessFilter(user), buildIdFilter(sr.ids.toSet))
    // The whole access.roles array is replaced, not merged with the existing roles.
    val rolesArray = BsonArray.fromIterable(sr.roles.map(BsonString.apply))
    val update = CodexUpdate.Combine(CodexUpdate.Set("access.roles", rolesArray) +: lastModifiedBy(user))
    // The audit detail records the new value, e.g. roles ["a","b"] gives {"roles":["a","b"]}.
    val json = Json.obj(("roles", Json.fromValues(sr.roles.map(Json.fromString))))
    val action = Success.bulk(sr.ids, "setRoles", Some(json.noSpaces))
    val msg = AuditMessage(user.name, auditComponent, action)
    for {
      cltn <- cltnT
      result <- cltn.updateManyT(filter, update)
      _ <- Task.now(auditAppender.append(msg))
    } yield ()
  }

  def doSetWorkgroups(user: User, sw: SetWorkgroups): Task[Unit] = {
    val filter = CodexFilter.And(userWriteAccessFilter(user), buildIdFilter(sw.ids.toSet))
    // As with roles, the workgroups array is overwritten in full.
    val workgroupsArray = BsonArray.fromIterable(sw.workgroups.map(BsonString.apply))
    val update = CodexUpdate.Combine(CodexUpdate.Set("workgroups", workgroupsArray) +: lastModifiedBy(user))
    val json = Json.obj(("workgroups", Json.fromValues(sw.workgroups.map(Json.fromString))))
    val action = Success.bulk(sw.ids, "setWorkgroups", Some(json.noSpaces))
    val msg = AuditMessage(user.name, auditComponent, action)
    for {
      cltn <- cltnT
      result <- cltn.updateManyT(filter, update)
      _ <- Task.now(auditAppender.append(msg))
    } yield ()
  }

  def doSetLabels(user: User, sl: SetLabels): Task[Unit] = {
    val filter = CodexFilter.And(userWriteAccessFilter(user), buildIdFilter(sl.ids.toSet))
    // The labels array is overwritten in full.
    val labelsArray = BsonArray.fromIterable(sl.labels.map(BsonString.apply))
    val update = CodexUpdate.Combine(CodexUpdate.Set("labels", labelsArray) +: lastModifiedBy(user))
    val json = Json.obj(("labels", Json.fromValues(sl.labels.map(Json.fromString))))
    val action = Success.bulk(sl.ids, "setLabels", Some(json.noSpaces))
    val msg = AuditMessage(user.name, auditComponent, action)
    for {
      cltn <- cltnT
      result <- cltn.updateManyT(filter, update)
      _ <- Task.now(auditAppender.append(msg))
    } yield ()
  }

  /**
   * Write access is plain ownership: only documents whose owner equals the user's id match.
   */
  def userWriteAccessFilter(user: User): CodexFilter =
    CodexFilter.Eq("owner", BsonString(user.id))

  /**
   * Read access, used by downloads, is delegated to URFilter.
   */
  def userReadAccessFilter(user: User) =
    URFilter.accessFilter(user)

  /**
   * Forwards to the companion so that the same id filter is available without an instance.
   */
  def buildIdFilter(ids: Set[String]) = {
    BulkRoute.buildIdFilter(ids)
  }

  /**
   * Ids are matched as BSON strings, so download ids are compared as strings against _id.
   */
  def stringToId(id: String): BsonValue = BsonString(id)

  /**
   * Appended after each field Set, so every bulk update also records the server timestamp and the
   * acting user's name.
   */
  def lastModifiedBy(user: User): List[CodexUpdate] = {
    List(CodexUpdate.CurrentTimestamp("lastModified"), CodexUpdate.Set("lastModifiedBy", BsonString(user.name)))
  }

}

object BulkRoute {
  /**
   * Produces an $in match on _id; an empty set matches no documents.
   */
  def buildIdFilter(ids: Set[String]): CodexFilter =
    CodexFilter.In("_id", ids.map(BsonString(_)).toSet)
}
