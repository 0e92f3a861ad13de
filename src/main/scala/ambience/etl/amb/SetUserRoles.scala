/*
 * Replaces a user's role list as an ETL step, emitting exactly one output record per input record.
 * run first checks once whether the context holds the "mod-users" privilege. With it, each record
 * passes through a short-circuiting chain: parse userId, load the user, read role names, resolve
 * them to roles, then write the roles and a lastModified timestamp to the user collection. Any
 * failing stage yields the record with success=false and an error message, which is audited as a
 * failure; a completed chain is audited as a success.
 */
package ambience.etl.amb

import ambience.etl.Builder.Context
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.module.UserDB
import ambience.module.UserDB.{Role, User}
import cats.data.EitherT
import com.alvator.api.AuditAPI.{AuditAppender, AuditMessage, Component, Failure, Success}
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage.Warn
import com.alvator.codex.CodexFilter.Eq
import com.alvator.codex.CodexUpdate.{Combine, CurrentTimestamp, Set => SetField}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonObjectId, BsonString, BsonValue}

import scala.jdk.CollectionConverters._
import scala.util.Try

// TODO abstract this to take user identifier [id|name|email] and role identifier from settings
// TODO abstract this to handle bulk update
object SetUserRoles extends Builder {
  val stepType: ETLStepType = ETLStepType("amb.SetUserRoles")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = Right(from => run(cxt)(from))

  /**
   * The privilege lookup runs once per stream before any record is consumed, and its result
   * applies to every record; without it, records are marked failed without touching the database.
   */
  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] = Observable.fromTask(hasModUsers(cxt)).flatMap { ok =>
    for {
      doc <- from
      out <- if (ok) Observable.fromTask(run(cxt, doc)) else
               Observable(doc.updated("success" -> false, "error" -> "Insufficient privileges"))
    } yield out
  }

  def withError[R](doc: ETLRecord, msg: String): Either[ETLRecord, R] =
    Left(doc.updated("success" -> false, "error" -> msg))

  def withSuccess[L](doc: ETLRecord): Either[L, ETLRecord] = Right(doc.updated("success" -> true))

  def hasModUsers(cxt: Context): Task[Boolean] =
    ambience.etl.PrivilegeHelper.withPrivilege(cxt)("mod-users").map(_.isDefined)

  def run(cxt: Context, doc: ETLRecord): Task[ETLRecord] = {
    val tret = for {
      userId    <- EitherT(getUserId(doc))
      user      <- EitherT(getUser(doc, userId))
      roleNames <- EitherT(getRoleNames(doc))
      roles     <- EitherT(getRoles(cxt, roleNames))
      ret       <- EitherT(setRoles(doc, userId, roles))
      // Auditing happens only after setRoles returned Right; its returned doc is discarded so the
      // yielded value is setRoles' success record.
      _         <- EitherT[Task, ETLRecord, ETLRecord](Task(Right(logSuccess(cxt, doc, user, roles))))
    } yield ret

    tret.value.map {
      case Right(ret) => ret
      // A Left already holds the annotated error record, so it is audited and then emitted as the
      // output.
      case Left(err)  => logFailure(cxt, err)
    }
  }

  // `userId` must be a valid hex id or a BsonObjectId
  def getUserId(doc: ETLRecord): Task[Either[ETLRecord, BsonObjectId]] =
    Task {
      doc.get[BsonValue]("userId") match {
        case Some(oid: BsonObjectId) => Right(oid)
        case Some(bstr: BsonString)  =>
          // A string that is not a valid hex id throws inside Try; only that failure is replaced
          // by the "Invalid hexId" error record.
          Try(BsonObjectId(bstr.getValue)).toEither.left.flatMap(_ => withError(doc, "Invalid hexId"))
        case _ => withError(doc, "Missing userId")
      }
    }

  def getUser(doc: ETLRecord, userId: BsonObjectId): Task[Either[ETLRecord, User]] =
    AmbienceCategory.userDB.getUserById(userId.getValue.toHexString).map {
      case Some(user) => Right(user)
      case None       =>
        withError(doc, "SetUserRoles failed (userId not found)")
    }

  // a single role name as a string, or role names as an array of strings
  def getRoleNames(doc: ETLRecord): Task[Either[ETLRecord, Set[String]]] =
    Task {
      doc.get[BsonValue]("roles") match {
        case Some(arr: BsonArray) =>
          // Non-string array elements are silently dropped and duplicates collapse, so an empty
          // array or one with no strings yields an empty set, which later clears the user's roles.
          Right(arr.getValues.asScala.toList.collect { case bs: BsonString => bs.getValue }.toSet)
        case Some(bstr: BsonString) => Right(Set(bstr.getValue))
        case _ => withError(doc, "Missing roles")
      }
    }

  def getRoles(cxt: Context, names: Set[String]): Task[Either[ETLRecord, Set[Role]]] = {
    // Sorting fixes an order so result indexes map back to names: names {"b","a"} become
    // ["a","b"], and if only the second lookup returns None the warning lists "b".
    val namesList = names.toList.sorted
    Observable.fromIterable(namesList)
      .mapEval(userDB.getRoleByName)
      .toListL.flatMap { list =>
        val missingIdxs = list.zipWithIndex.filter(_._1.isEmpty).map(_._2)
        val warn =
          if (missingIdxs.nonEmpty)
            cxt.logT(Warn(s"Roles not found: ${missingIdxs.flatMap(namesList.lift).mkString(", ")}"))
          else Task.unit
        // This never returns Left: unknown role names only produce a warning and are left out of
        // the result.
        warn.as(Right(list.flatten.toSet))
      }
  }

  def setRoles(base: ETLRecord, userId: BsonObjectId, roles: Set[Role]): Task[Either[ETLRecord, ETLRecord]] = {
    // Role ids are stored as ObjectIds built from each role's id.
    val roleArray = BsonArray.fromIterable(roles.map(role => BsonObjectId(role.id)))
    val updates   = Combine(SetField("roles", roleArray), CurrentTimestamp("lastModified"))
    AmbienceCategory.userCollectionT.flatMap { userCltn =>
      userCltn.updateOneT(Eq("_id", userId), updates)
        .map { reply =>
          // Exactly one match counts as success; zero means the user was not found at update time
          // even though getUser had found it.
          if (reply.matchedCount == 1L) withSuccess(base)
          else withError(base, "SetRoles failed (userId not found)")
        }
        .onErrorRecover { case x: Throwable => withError(base, s"SetRoles failed: $x") }
    }
  }

  //
  // Logging
  //

  def logSuccess(cxt: Context, doc: ETLRecord, user: User, roles: Set[Role]): ETLRecord = {
    // Names are sorted so the audit text does not depend on Set iteration order.
    val roleNames = roles.map(_.name).toList.sorted.mkString(", ") // TODO add role ids?
    auditAppender.append(AuditMessage(cxt.user.name, auditComponent,
                                      Success(user.id, "SetRoles", Some(user.name), Map("roles" -> roleNames))))
    doc
  }

  def logFailure(cxt: Context, doc: ETLRecord): ETLRecord = {
    // A record without an error string is audited with an empty message.
    val error = doc.get[BsonString]("error").map(_.getValue).getOrElse("")
    auditAppender.append(AuditMessage(cxt.user.name, auditComponent,
                                      Failure(getUserIdString(doc), "SetRoles", Some(error): Option[String])))
    doc
  }

  /**
   * Unlike getUserId, an invalid hex string is returned as is, and a missing or other-typed userId
   * gives an empty string, so failures can still be audited.
   */
  def getUserIdString(doc: ETLRecord): String =
    doc.get[BsonValue]("userId") match {
      case Some(oid: BsonObjectId) => oid.getValue.toHexString
      case Some(bstr: BsonString)  => bstr.getValue
      case _ => ""
    }

  /**
   * Resolved from Elixir on first use, not when the object is initialised.
   */
  lazy val auditAppender: AuditAppender = Elixir.get[AuditAppender]
  lazy val auditComponent: Component    = Component("etl", stepType)

  lazy val userDB = Elixir.get[UserDB]
}
