/*
 * Applies an edited user document to the stored user and audits the change. apply loads the stored
 * document by id and reduces both versions to name, enabled flag, role set and privilege set. It
 * diffs them into Updates, writes those as one Mongo update, ends the user's sessions when the
 * edit disables them, and appends one audit message per update. Each step is wrapped in
 * EitherTELM, so the first Left message skips the remaining steps and becomes the returned
 * LogMessage.
 */
package ambience.users

import ambience.arch.{ELM, EitherTELM, RUnit, TELM, TELMU, right}
import ambience.framework.AdminCollections
import ambience.module.UserDB.User
import ambience.module.UserDB
import ambience.session.SessionManager
import com.alvator.api.AuditAPI.{Action, AuditAppender, AuditMessage}
import com.alvator.arch.{Elixir, LogMessage}
import com.alvator.codex.{CodexFilter, CodexUpdate}
import ambience.users.UsersModule.AuditComponent
import ambience.users.UserManager.*
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonObjectId, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters.*

object UserUpdate:
  def apply(user: User, id: BsonObjectId, key: BsonValue, doc: Document): Task[LogMessage] =
    val outcome = for
      prevDoc <- EitherTELM(getById(user, id))
      prev <- EitherTELM(Task(asUserInfo(prevDoc)))
      current <- EitherTELM(Task(asUserInfo(doc)))
      // The lookup is built before any write and is only used by getInfo, which passes it to
      // LookupMap.idsToJson for the added and removed role and privilege ids.
      lookup <- EitherTELM(LookupMap.build())
      updates <- EitherTELM(Task(computeUpdates(prev, current)))
      result <- EitherTELM(applyUpdates(user, id, updates))
      // When the edit disables the user, this adds a CloseSessions entry, so the audit also
      // records how many sessions were ended.
      updates2 <- EitherTELM(closeSessionsIfNecessary(user, id, updates))
      // Audit entries are labelled with prev.name, so a rename is logged under the name the user
      // had before it.
      _ <- EitherTELM(auditUpdates(user, id, prev.name.getValue, lookup, updates2, result))
    yield result

    // Both Updated and NoChange count as success with nothing to report. Failed is still a Right
    // here, so the audit has already run, with its success flag set to false.
    outcome.value.map {
      case Left(msg) => msg
      case Right(Result.Updated | Result.NoChange) => LogMessage.None
      case Right(Result.Failed) => LogMessage.Error("Update Failed")
    }

  def getById(user: User, id: BsonObjectId): TELM[Document] =
    for
      cltn <- AdminCollections.usersT
      // The parameter user is shadowed by the found document. An absent document becomes a Left
      // error naming the id.
      user <- cltn.findO(CodexFilter.Eq("_id", id)).firstOptionL.map(_.toRight(LogMessage.Error(s"User $id not found")))
    yield user

  /**
   * A missing field or one of the wrong BSON type makes the whole result a Left. Array elements
   * that are not ObjectIds are silently dropped from the sets.
   */
  def asUserInfo(doc: Document): ELM[UserInfo] =
    (for
      name <- doc.get[BsonString]("name")
      enabled <- doc.get[BsonBoolean]("enabled")
      roles <- doc.get[BsonArray]("roles").map(_.getValues.asScala.collect { case id: BsonObjectId => id }.toSet)
      privileges <- doc.get[BsonArray]("privileges").map(_.getValues.asScala.collect { case id: BsonObjectId => id }.toSet)
    yield UserInfo(name, enabled, roles, privileges)
    ).toRight(LogMessage.Error(s"Can't build UserInfo from $doc"))

  def computeUpdates(prev: UserInfo, current: UserInfo): ELM[Updates] =
    // Roles diff example: prev {a,b} and current {b,c} give SetRoles({b,c}, add {c}, remove {a}).
    // The full set is what gets written, and the add and remove sets are for the audit.
    val nameChange = if prev.name != current.name then List(SetName(current.name)) else Nil
    val enabledChange = if prev.enabled != current.enabled then List(SetEnabled(current.enabled)) else Nil
    val rolesChange =
      if prev.roles != current.roles then
        val add = current.roles -- prev.roles
        val remove = prev.roles -- current.roles
        List(SetRoles(current.roles, add, remove))
      else Nil
    val privilegesChange =
      if prev.privileges != current.privileges then
        val add = current.privileges -- prev.privileges
        val remove = prev.privileges -- current.privileges
        List(SetPrivileges(current.privileges, add, remove))
      else Nil
    // Order is enabled, roles, privileges, then name, and both writes and audit entries follow it.
    // If nothing differs the list is empty, and applyUpdates then reports NoChange.
    Right(Updates(enabledChange ::: rolesChange ::: privilegesChange ::: nameChange))

  def applyUpdates(user: User, id: BsonObjectId, updates: Updates): TELM[Result] =
    combine(updates.all.flatMap(buildCodexUpdate)) match
      case Some(update) =>
        for
          cltn <- AdminCollections.usersT
          reply <- cltn.updateOneT(CodexFilter.Eq("_id", id), update)
        yield if reply.matchedCount == 1 then right(Result.Updated) else right(Result.Failed)
      case None =>
        // No database call is made when there is nothing to write.
        Task.now(right(Result.NoChange))

  // Disabling a user ends their open sessions and records how many were closed
  def closeSessionsIfNecessary(user: User, id: BsonObjectId, updates: Updates): TELM[Updates] =
    if isDisable(updates) then
      val sm = Elixir.get[SessionManager]
      val udb = Elixir.get[UserDB]
      for
        // The user is looked up by the id's hex string. If none is found, no sessions are ended
        // and a count of 0 is recorded.
        optTarget <- udb.getUserById(id.getValue.toHexString)
        sessions <- optTarget.map(sm.getCurrentSessions).getOrElse(Task(Nil))
        _ <- optTarget.map { target =>
          if sessions.nonEmpty then sm.endUserSessions(target, sessions.map(_.id), "user enabled=false")
          else Task.unit
        }.getOrElse(Task.unit)
      yield Right(Updates(updates.all ++ List(CloseSessions(sessions.size))))
    else
      Task.now(Right(updates))

  /**
   * Only a change to false matches. Enabling produces SetEnabled(true) and closes nothing.
   */
  def isDisable(updates: Updates): Boolean = updates.all.contains(SetEnabled(BsonBoolean(false)))

  def auditUpdates(user: User, id: BsonObjectId, originalName: String, lookup: Map[BsonObjectId, String],
                   updates: Updates, result: Result): TELMU =
    Task {
      updates.all.foreach(update => auditUpdate(user, id, originalName, lookup, result)(update))
      RUnit
    }

  def auditUpdate(user: User, id: BsonObjectId, originalName: String, lookup: Map[BsonObjectId, String],
                  result: Result)(update: Update): Unit =
    // The audit object has the form "<hex id>[<original name>]".
    val obj = s"${id.getValue.toHexString}[$originalName]"
    val verb = getVerb(update)
    val info = getInfo(update, lookup).noSpaces
    // The success flag comes from the overall write result, so every entry of one call shares it.
    val action = Action(result == Result.Updated, obj, verb, Some(info))
    val auditMsg = AuditMessage(user.name, AuditComponent, action)
    Elixir.get[AuditAppender].append(auditMsg)

  def getVerb(update: Update): String =
    update match
      case _: SetName => "SetName"
      case _: SetEnabled => "SetEnabled"
      case _: SetRoles => "SetRoles"
      case _: SetPrivileges => "SetPrivileges"
      case _: CloseSessions => "CloseSessions"

  def getInfo(update: Update, lookup: Map[BsonObjectId, String]): Json =
    update match
      case SetName(name) =>
       Json.obj("name" -> Json.fromString(name.getValue))
      case SetEnabled(b) =>
        Json.obj("enabled" -> Json.fromBoolean(b.getValue))
      case SetRoles(_, added, removed) =>
        Json.obj("added" -> LookupMap.idsToJson(added, lookup), "removed" -> LookupMap.idsToJson(removed, lookup))
      case SetPrivileges(_, added, removed) =>
        Json.obj("added" -> LookupMap.idsToJson(added, lookup), "removed" -> LookupMap.idsToJson(removed, lookup))
      case CloseSessions(count) =>
        Json.obj("closed-sessions" -> Json.fromInt(count))

  def buildCodexUpdate(update: Update): Option[CodexUpdate] = update match
    case SetName(name) => Some(CodexUpdate.Set("name", name))
    case SetEnabled(b) => Some(CodexUpdate.Set("enabled", b))
    case SetRoles(ids, _, _) => Some(CodexUpdate.Set("roles", BsonArray.fromIterable(ids)))
    case SetPrivileges(ids, _, _) => Some(CodexUpdate.Set("privileges", BsonArray.fromIterable(ids)))
    // CloseSessions has no stored field, so it yields None and applyUpdates' flatMap leaves it out
    // of the write.
    case CloseSessions(_) => None

  def combine(updates: List[CodexUpdate]): Option[CodexUpdate] =
    updates match
      case Nil => None
      // A single update is sent as is. Several are merged so that they go in one updateOne call.
      case head :: Nil => Some(head)
      case many => Some(CodexUpdate.Combine(many))
