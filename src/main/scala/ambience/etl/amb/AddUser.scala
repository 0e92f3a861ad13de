/*
 * An ETL step that creates user documents from incoming records. It checks once whether the
 * context holds the mod-users privilege. For each record it then validates the name and reads the
 * enabled flag, roles, privileges and extra fields. It maps role and privilege names to object ids
 * and inserts the result into the user collection. Each record is passed on with a success flag
 * and either the new userId or an error message, and each insert outcome is written to the audit
 * log.
 */
package ambience.etl.amb

import ambience.etl._
import ambience.framework.IdNameMap.Name
import ambience.framework.{IdNameMap, UserRoleInfo2}
import com.alvator.api.AuditAPI.{AuditAppender, AuditMessage, Component, Failure, Success}
import com.alvator.arch.Elixir
import com.mongodb.MongoWriteException
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson._
import scala.util.Try

object AddUser extends Builder {
  val stepType = ETLStepType("amb.AddUser")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    Right(from => run(cxt)(from))
  }

  /**
   * The privilege task runs once per subscription, before any record is read. Without the
   * privilege, every record comes back with success false and "Insufficient privileges", and
   * nothing is inserted.
   */
  def run(cxt: Builder.Context)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    for {
      ok  <- Observable.fromTask(hasModUsers(cxt))
      doc <- from
      out <- if (ok) Observable.fromTask(run(cxt, doc)) else Observable(withStatus(doc, Left("Insufficient privileges")))
    } yield out
  }

  def withStatus(doc: ETLRecord, error: Either[String, BsonObjectId]): ETLRecord = error match {
    case Left(msg) => doc.updated("success" -> false, "error" -> msg)
    case Right(id) => doc.updated("success" -> true, "userId" -> id)
  }

  def hasModUsers(cxt: Builder.Context): Task[Boolean] = for {
    result <- PrivilegeHelper.withPrivilege(cxt, "mod-users")
  } yield result.isDefined

  /**
   * Only name and roles are required. Enabled defaults to true, privileges to an empty array and
   * extraFields to an empty document. On the first failure the record is returned with that
   * message, with no insert and no audit entry. The name is trimmed before validation, so " bob "
   * becomes "bob" and an all-space name gives "Empty name string".
   */
  def run(cxt: Builder.Context, doc: ETLRecord): Task[ETLRecord] = {
    val eDoc = for {
      name        <- doc.get[BsonString]("name").map(trim).toRight("Missing name")
      _           <- validateName(name)
      enabled     <- Right(doc.get[BsonBoolean]("enabled").getOrElse(BsonBoolean(true)))
      roles       <- doc.get[BsonArray]("roles").toRight("Missing roles")
      privileges  <- Right(doc.get[BsonArray]("privileges").getOrElse(BsonArray.fromIterable(Nil)))
      extraFields <- Right(doc.get[BsonDocument]("extraFields").getOrElse(BsonDocument()))
    } yield ETLRecord("name" -> name, "enabled" -> enabled, "roles" -> roles, "privileges" -> privileges,
                      "extraFields" -> extraFields)

    eDoc match {
      case Right(user) => addUser(cxt, doc, user)
      case Left(msg)   => Task.now(withStatus(doc, Left(msg)))
    }
  }

  def trim(s: BsonString): BsonString = BsonString(s.getValue.trim)

  def validateName(s: BsonString): Either[String, Unit] = {
    val cs = s.getValue
    if (cs.isEmpty) {
      Left("Empty name string")
    } else if (cs.forall(UserIdAllow)) {
      Right(())
    } else {
      Left("Invalid character in name")
    }
  }

  val UserIdExtras = "-_.@ ".toSet
  val Letters: Char => Boolean = ch => "abcdefghijklmnopqrstuvwxyz".contains(ch.toLower)
  /**
   * Letters accepts a-z in either case, isDigit accepts any Unicode digit, and the extras are - _
   * . @ and space. For example "ann.lee@x" passes, while "ann+1" fails on '+'.
   */
  val UserIdAllow: Char => Boolean = ch => Letters(ch) || ch.isDigit || UserIdExtras.contains(ch)

  final case class StepContext(roleMap: IdNameMap, privilegeMap: IdNameMap)

  // Replaces role and privilege names by their object ids
  def fixIds(roleMap: IdNameMap, privilegeMap: IdNameMap, user: ETLRecord): ETLRecord = {
    val roles      = user.get[BsonArray   ]("roles"     ).getOrElse(BsonArray.fromIterable(Nil))
    val privileges = user.get[BsonArray   ]("privileges").getOrElse(BsonArray.fromIterable(Nil))
    val updatedRoles      = fixIds(roleMap,      roles     )
    val updatedPrivileges = fixIds(privilegeMap, privileges)
    user.updated("roles" -> updatedRoles, "privileges" -> updatedPrivileges)
  }

  // Names that are unknown or whose id is not a valid object id are dropped
  def fixIds(idMap: IdNameMap, array: BsonArray): BsonArray = {
    // Array elements that are not strings are skipped as well, and the surviving ids keep their
    // input order. For example, ["admin", 5, "ghost"] with only admin known yields a one-element
    // array holding admin's id.
    val names = array.toArray.collect { case s: BsonString => Name(s.getValue) }
    val ids   = names.flatMap(name => idMap.lookupName(name)).flatMap(id => Try(BsonObjectId(id.value)).toOption)
    BsonArray.fromIterable(ids)
  }

  def addUser(cxt: Builder.Context, doc: ETLRecord, user: ETLRecord): Task[ETLRecord] = for {
    roleMap     <- UserRoleInfo2.getRoleIdNameMap     (AmbienceCategory.userDB)
    privilegeMap<- UserRoleInfo2.getPrivilegeIdNameMap(AmbienceCategory.userDB)
    // The inserted document is the fixIds output, not the original record. A reply whose inserted
    // id is not an ObjectId is recorded as "Insert failed".
    reply       <- AmbienceCategory.userCollectionT.flatMap(_.insertOneT(fixIds(roleMap, privilegeMap, user)).map { reply =>
                     reply.getInsertedId match {
                       case Some(id: BsonObjectId) =>
                         logSuccess(cxt, withStatus(doc, Right(id)), id)
                       case _ =>
                         logFailure(cxt, withStatus(doc, Left("Insert failed")))
                     }
                   }.onErrorRecover {
                     // E11000 is MongoDB's duplicate-key error, which is reported here as an
                     // existing name. Errors from getting the collection or inserting become
                     // failed records instead of failing the stream. Errors from the two map
                     // lookups are not recovered here.
                     case ex: MongoWriteException if ex.toString.contains("E11000") => logFailure(cxt, withStatus(doc, Left("Insert failed: Name already exists")))
                     case ex                                                       => logFailure(cxt, withStatus(doc, Left("Insert failed: " + ex)))
                   })
  } yield reply

  /**
   * Lazy, so the appender is first looked up when an audit entry is written.
   */
  lazy val auditAppender: AuditAppender = Elixir.get[AuditAppender]
  lazy val auditComponent: Component = Component("etl", stepType)

  def logSuccess(cxt: Builder.Context, doc: ETLRecord, id: BsonObjectId): ETLRecord = {
    val info = doc.get[BsonString]("name").map(_.getValue).getOrElse("")
    auditAppender.append(AuditMessage(cxt.user.name, auditComponent, Success(id.getValue.toHexString, "Added", Some(info))))
    doc
  }

  def logFailure(cxt: Builder.Context, doc: ETLRecord): ETLRecord = {
    val name = doc.get[BsonString]("name").map(_.getValue).getOrElse("")
    val error= doc.get[BsonString]("error").map(_.getValue).getOrElse("")
    // The Failure entry carries an empty id, with info such as "bob: Insert failed".
    val info = name + ": " + error
    auditAppender.append(AuditMessage(cxt.user.name, auditComponent, Failure("", "Add", Some(info))))
    doc
  }

}
