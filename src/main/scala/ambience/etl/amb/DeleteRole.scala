/*
 * An ETL step that deletes roles named by incoming records. It checks the "mod-roles" privilege
 * once, then resolves each record to a role by roleId or roleName, looks the role up, and deletes
 * it by _id from the role collection. Each record is returned marked with success, or with success
 * false and an error message. Completed and failed deletions are written to the audit log; records
 * rejected for lack of privilege pass through marked as failed.
 */
package ambience
package etl
package amb

import scala.util._

import com.alvator.api.AuditAPI.{ AuditAppender, AuditMessage, Component, Failure, Success }
import com.alvator.arch.Elixir
import com.alvator.codex._
import monix.eval._
import monix.reactive._
import org.mongodb.scala.bson.{ BsonObjectId, BsonString, BsonValue }

import AmbienceCategory.{ roleCollectionT, userDB }
import Builder.Context
import ambience.module.UserDB.Role

object DeleteRole extends Builder {
  val stepType = ETLStepType("amb.DeleteRole")

  
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = Right(run(cxt))
  

  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    for {
      // The privilege check is the outer bind, so it runs once per subscription before any record
      // is read, and every record sees the same result.
      ok <- Observable.fromTask(hasModRoles(cxt))

      doc <- from

      // Without the privilege, no database call is made and each record only gets the error
      // status.
      out <- if (ok) Observable.fromTask(run(cxt, doc)) else Observable(withStatus(doc, Left("Insufficient privileges")))
    }
    yield out
  

  /**
   * Left sets success false and adds the error message; Right sets only success true and ignores
   * the id.
   */
  def withStatus(doc: ETLRecord, error: Either[String,BsonObjectId]): ETLRecord =
    error match {
      case Left(msg) =>
        doc.updated("success" -> false, "error" -> msg)

      case Right(_) =>
        doc.updated("success" -> true)
    }
  

  def hasModRoles(cxt: Context): Task[Boolean] = 
    PrivilegeHelper.withPrivilege(cxt, "mod-roles").map(_.isDefined)


  def run(cxt: Context, doc: ETLRecord): Task[ETLRecord] =
    getUsingValue(doc) match {
      case Right(uv) =>
        getRole(uv).flatMap {
          case Some(role) => removeRole(cxt, doc, role)
          // The message uses the UsingValue's toString, e.g. "Remove failed (roleName admin not
          // found)".
          case None => Task.now(withStatus(doc, Left(s"Remove failed ($uv not found)")))
        }

      case Left(msg) =>
        Task.now(withStatus(doc, Left(msg)))
    }


  // roleId may be an ObjectId or its hex string; without a usable roleId, roleName is used
  def getUsingValue(doc: ETLRecord): Either[String,UsingValue] =
    doc.get[BsonValue]("roleId") match {
      case Some(objId: BsonObjectId) => 
        Right(UsingId(objId))

      case Some(hexId: BsonString) =>
        // A string that does not parse as an ObjectId yields Left("Invalid hexId"); roleName is
        // then not tried.
        Try(UsingId(BsonObjectId(hexId.getValue))).toEither.left.map(_ => "Invalid hexId")

      case _ =>
        doc.get[BsonValue]("roleName") match {
          case Some(name: BsonString) => Right(UsingName(name))
          case _ => Left("Missing roleId/roleName")
        }
    }
  

  def getRole(usingValue: UsingValue): Task[Option[Role]] = {
    usingValue match {
      case UsingId(id)     => userDB.getRoleById(id.getValue.toHexString)
      case UsingName(name) => userDB.getRoleByName(name.getValue)
    }
  }
  

  def removeRole(cxt: Context, doc: ETLRecord, role: Role): Task[ETLRecord] = {
    val id = BsonObjectId(role.id)

    roleCollectionT.flatMap { userCltn =>
      userCltn.deleteOneT(CodexFilter.Eq("_id", id))
        .map { reply => 
          // Any deleted count other than 1, such as 0 when the role vanished after the lookup, is
          // logged as a failure.
          if (reply.getDeletedCount == 1) logSuccess(cxt, withStatus(doc, Right(id)), role)
          else logFailure(cxt, withStatus(doc, Left(s"Remove failed (${role.id} not found)")), id)
        }
        .onErrorRecover { case ex =>
          // Delete errors become failed records, so one bad delete does not end the stream.
          logFailure(cxt, withStatus(doc, Left(s"Remove failed: $ex")), id)
        }
    }
  }


  def logSuccess(cxt: Context, doc: ETLRecord, role: Role): ETLRecord = {
    auditAppender.append(AuditMessage(cxt.user.name, auditComponent, Success(role.id, "Deleted", Some(role.name))))

    doc
  }
  

  def logFailure(cxt: Context, doc: ETLRecord, id: BsonObjectId): ETLRecord = {
    // Reads the error that withStatus just set; it falls back to an empty string if the field is
    // absent.
    val error = doc.get[BsonString]("error").map(_.getValue).getOrElse("")
    auditAppender.append(AuditMessage(cxt.user.name, auditComponent, Failure(id.getValue.toHexString, "Delete", Some(error))))

    doc
  }


  lazy val auditAppender = Elixir.get[AuditAppender]
  lazy val auditComponent = Component("etl", stepType)


  sealed trait UsingValue

  final case class UsingId(id: BsonObjectId) extends UsingValue {
    override def toString() = s"roleId ${id.getValue.toHexString}"
  }

  final case class UsingName(name: BsonString) extends UsingValue {
    override def toString() = s"roleName ${name.getValue}"
  } 
}
