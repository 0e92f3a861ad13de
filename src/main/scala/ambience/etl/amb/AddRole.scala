/*
 * Turns each incoming ETL record into a role document, inserts it into the role collection, and
 * emits the original record marked with either success and the new role id or failure and an error
 * message. The caller's "mod-roles" privilege is checked once, then every record either goes
 * through validation, privilege-name resolution and insert, or is rejected unchanged. Each insert
 * attempt, whether it succeeds or fails, writes an audit entry.
 */
package ambience.etl.amb

import ambience.etl.BsonFlow
import ambience.etl.BuildError
import ambience.etl.Builder
import ambience.etl.Builder.Context
import ambience.etl.ETLRecord
import ambience.etl.ETLStep
import ambience.etl.ETLStepType
import ambience.etl.PrivilegeHelper.withPrivilege
import ambience.framework.IdNameMap
import ambience.framework.UserRoleInfo2.getPrivilegeIdNameMap
import com.alvator.api.AuditAPI
import com.alvator.api.AuditAPI.AuditMessage
import com.alvator.api.AuditAPI.Component
import com.alvator.api.AuditAPI.Failure
import com.alvator.api.AuditAPI.Success
import com.alvator.arch.Elixir
import com.mongodb.MongoWriteException
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonArray
import org.mongodb.scala.bson.BsonBoolean
import org.mongodb.scala.bson.BsonDateTime
import org.mongodb.scala.bson.BsonObjectId
import org.mongodb.scala.bson.BsonString

import scala.util.Try

object AddRole extends Builder {
  val stepType: ETLStepType = ETLStepType("amb.AddRole")

  /**
   * The step's own configuration is ignored, so building always succeeds.
   */
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = Right(run(cxt))

  final case class StepContext(
      roleMap: IdNameMap,      // role id -> name and name -> id
      privilegeMap: IdNameMap  // privilege id -> name and name -> id
  )

  /**
   * The privilege task runs once per subscription, before any record is read, and its result gates
   * every record that follows; a failed check never stops the stream, it only marks each record
   * with an error.
   */
  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    for {
      ok  <- Observable.fromTask(hasModRoles(cxt))
      doc <- from
      out <- if (ok) Observable.fromTask(run(cxt, doc))
             else    Observable(withStatus(doc, Left("Insufficient privileges")))
    } yield out

  lazy val auditAppender: AuditAPI.AuditAppender = Elixir.get[AuditAPI.AuditAppender]
  lazy val auditComponent: Component = Component("etl", stepType)

  //////////////////////////////////////////////////////////////////////////////

  def hasModRoles(cxt: Context): Task[Boolean] =
    // Holding the privilege means withPrivilege yields a defined Option.
    withPrivilege(cxt, "mod-roles").map(_.isDefined)

  def run(cxt: Context, doc: ETLRecord): Task[ETLRecord] = {
    val eDoc =
      for {
        // Only a missing or invalid name rejects a record; " ops-admin " is trimmed to "ops-admin"
        // before validation.
        name        <- doc.get[BsonString]("name").map(trim).toRight("Missing name")
        _           <- validateName(name)
        // Missing fields get defaults: an empty description, enabled true and an empty privilege
        // list.
        description <- Right(doc.get[BsonString]("description").map(trim).getOrElse(BsonString("")))
        enabled     <- Right(doc.get[BsonBoolean]("enabled").getOrElse(BsonBoolean(true)))
        privileges  <- Right(doc.get[BsonArray]("privileges").getOrElse(BsonArray.fromIterable(Nil)))
        now         <- Right(BsonDateTime(System.currentTimeMillis))
      } yield ETLRecord(
        "name"         -> name,
        "description"  -> description,
        "enabled"      -> enabled,
        "privileges"   -> privileges,
        "lastModified" -> now
      )
    // The stored role holds only the five fields built above, but the emitted record is the
    // caller's original document plus status fields.
    eDoc match {
      case Right(user) => addRole(cxt, doc, user)
      case Left(msg)   => Task.now(withStatus(doc, Left(msg)))
    }
  }

  /**
   * Despite the parameter name, Right means success and carries the inserted id.
   */
  def withStatus(doc: ETLRecord, error: Either[String, BsonObjectId]): ETLRecord =
    error match {
      case Left(msg) => doc.updated("success" -> false, "error" -> msg)
      case Right(id) => doc.updated("success" -> true, "roleId" -> id)
    }

  def trim(s: BsonString): BsonString = BsonString(s.getValue.trim)

  def validateName(s: BsonString): Either[String, Unit] = {
    val text = s.getValue
    // Letters match in either case, digits are whatever Char.isDigit accepts, and '-' is allowed,
    // so "db_admin" fails on the underscore.
    if      (text.isEmpty)           Left("Empty name string")
    else if (!text.forall(IdAllow))  Left("Invalid character in name")
    else                             Right(())
  }

  val Letters: Char => Boolean = ch => "abcdefghijklmnopqrstuvwxyz".contains(ch.toLower)

  val Numbers: Char => Boolean = ch => ch.isDigit

  val IdAllow: Char => Boolean = ch => Letters(ch) || Numbers(ch) || ch == '-'

  //////////////////////////////////////////////////////////////////////////////

  def fixIds(privilegeMap: IdNameMap, user: ETLRecord): ETLRecord = {
    val updatedPrivileges = fixIds(privilegeMap, user.get[BsonArray]("privileges").getOrElse(BsonArray.fromIterable(Nil)))
    user.updated("privileges" -> updatedPrivileges)
  }

  /**
   * Non-string entries, names missing from the map and ids that cannot be turned into an ObjectId
   * are all dropped without error, so ["read", 5, "unknown"] can become a single-element array.
   */
  def fixIds(idMap: IdNameMap, array: BsonArray): BsonArray = {
    val names = array.toArray.collect { case s: BsonString => IdNameMap.Name(s.getValue) }
    val ids   = names.flatMap(name => idMap.lookupName(name))
    BsonArray.fromIterable(ids.flatMap(id => Try { BsonObjectId(id.value) }.toOption))
  }

  //////////////////////////////////////////////////////////////////////////////

  def addRole(cxt: Context, doc: ETLRecord, role: ETLRecord): Task[ETLRecord] =
    for {
      // The privilege map is fetched again for every record.
      privilegeMap <- getPrivilegeIdNameMap(AmbienceCategory.userDB)
      reply        <- AmbienceCategory.roleCollectionT.flatMap(_.insertOneT(fixIds(privilegeMap, role)).map { reply =>
                        reply.getInsertedId match {
                          case Some(id: BsonObjectId) => logSuccess(cxt, withStatus(doc, Right(id)), id)
                          // An insert reply without an ObjectId is treated as a failure, even
                          // though no exception was thrown.
                          case _                      => logFailure(cxt, withStatus(doc, Left("Insert failed")))
                        }
                      }.onErrorRecover {
                        // E11000 is MongoDB's duplicate-key error, reported here as a name clash;
                        // any other error is reported through its text.
                        case ex: MongoWriteException if ex.toString.contains("E11000") =>
                          logFailure(cxt, withStatus(doc, Left("Insert failed: Name already exists")))
                        case ex =>
                          logFailure(cxt, withStatus(doc, Left(s"Insert failed: $ex")))
                      })
    } yield reply

  def logSuccess(cxt: Context, doc: ETLRecord, id: BsonObjectId): ETLRecord = {
    val info = doc.get[BsonString]("name").map(_.getValue).getOrElse("")
    auditAppender.append(AuditMessage(cxt.user.name, auditComponent, Success(id.getValue.toHexString, "Added", Some(info))))
    doc
  }

  def logFailure(cxt: Context, doc: ETLRecord): ETLRecord = {
    val name  = doc.get[BsonString]("name").map(_.getValue).getOrElse("")
    val error = doc.get[BsonString]("error").map(_.getValue).getOrElse("")
    val info  = s"$name: $error"
    // The failure entry has an empty id because no role was created, and its info joins the name
    // and the error text.
    auditAppender.append(AuditMessage(cxt.user.name, auditComponent, Failure("", "Add", Some(info))))
    doc
  }

}
