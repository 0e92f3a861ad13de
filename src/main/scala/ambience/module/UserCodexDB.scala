/*
 * Stores users, roles and privileges in three MongoDB collections, each fetched as a Task from
 * AdminCollections, and joins them in memory. User lookups load every non-deleted privilege and
 * role together with the matching user document, then assembleUser turns the stored ObjectId
 * references into names. It merges a user's direct privileges with those granted by enabled roles,
 * including temporary roles that have not expired. Writes are single insert or update calls. The
 * builder methods turn raw documents into domain values and drop any document that lacks a
 * required field.
 */
package ambience
package module

import ambience.framework.AdminCollections
import com.alvator.arch.LoggingHelper2
import org.bson._
import com.alvator.codex._
import CodexHelper._
import cats.data.OptionT
import com.alvator.mongodb.BsonETL
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.bson.types.ObjectId
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonArray, BsonDateTime, BsonDocument, BsonObjectId, BsonString}

import UserDB._

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

class UserCodexDB extends UserDB with LoggingHelper2 {

	/**
	 * Counts only users that are both enabled and not deleted.
	 */
	override def getUserCount(): Task[Long] = AdminCollections.usersT.flatMap { c =>
		c.countDocumentsT(CodexFilter.And(IsEnabled, NotDeleted))
	}

	/**
	 * A malformed hex id returns false without querying. Only the deleted flag is checked, so a
	 * disabled user still counts as present.
	 */
	override def hasUserId(id: String): Task[Boolean] = Try(BsonObjectId(id)) match {
		case Success(oid)   => for {
			c  <- AdminCollections.usersT
			ob <- c.findO(CodexFilter.And(NotDeleted, CodexFilter.Eq("_id", oid))).firstOptionL
		} yield ob.isDefined
		case Failure(err)   => Task.now(false)
	}

	/**
	 * Loads every non-deleted privilege and role on each call so assembleUser can resolve
	 * references, so the cost grows with those collections. If several users share the name,
	 * assembleUser uses only the first document.
	 */
	override def getUserByName(name: String): Task[Option[User]] =
		for {
			privileges <- AdminCollections.privilegesT
			roles      <- AdminCollections.rolesT
			users      <- AdminCollections.usersT
			ps         <- privileges.findO(NotDeleted).toListL
			rs         <- roles.findO(NotDeleted).toListL
			us         <- users.findO(CodexFilter.And(CodexFilter.Eq("name", BsonString(name)), NotDeleted)).toListL
		} yield assembleUser(us, rs, ps)

	override def getUserById(id: String): Task[Option[User]] = Try(BsonObjectId(id)) match {
		case Success(uId) => for {
			privileges <- AdminCollections.privilegesT
			roles      <- AdminCollections.rolesT
			users      <- AdminCollections.usersT
			ps         <- privileges.findO(NotDeleted).toListL
			rs         <- roles.findO(NotDeleted).toListL
			us         <- users.findO(CodexFilter.And(CodexFilter.Eq("_id", uId), NotDeleted)).toListL
		} yield assembleUser(us, rs, ps)
		case Failure(err) => Task.now(None)
	}

	/**
	 * Privileges whose id does not parse as an ObjectId are silently dropped. The new user starts
	 * enabled, has no roles and no email field, and the generated id is returned as hex.
	 */
	override def addUser(name: String, privileges: Set[Privilege], password: String): Task[String] = {
		val objectId = new ObjectId()
		val bsonPrivileges = BsonArray.fromIterable(
			privileges.flatMap { g => Try(BsonObjectId(g.id)).toOption }.toSeq)
		val userDoc = Document(
			"_id" -> objectId, "name" -> name,
			"enabled" -> true, "roles" -> new BsonArray(),
			"privileges" -> bsonPrivileges
		)

		for {
			users  <- AdminCollections.usersT
			result <- users.insertOneT(userDoc)
		} yield objectId.toHexString
	}

	/**
	 * Inserts the user and then reads it back by name, so the result reflects whatever
	 * getUserByName's first match is. Left is returned only when that read-back yields None.
	 */
	override def addAuthenticatedUser(name: String, roles: List[String]): Task[Either[String, User]] = {
		val ret = for {
			objectId   <- Task { new ObjectId() }
			// Builds a map from role name to id. If two roles share a name, toMap keeps the last
			// one, and requested names missing from the map are dropped on the next line.
			allRoles   <- getRoleIdNames().toListL.map(_.map(r => r.name -> r.id).toMap)
			roleIds    <- Task { roles.flatMap(allRoles.get).flatMap(s => Try(BsonObjectId(s)).toOption) }
			userDoc    <- Task { Document(
				"_id" -> objectId, "name" -> name, "enabled" -> true,
				"roles" -> BsonArray.fromIterable(roleIds), "privileges" -> new BsonArray())
			}
			result     <- AdminCollections.usersT.flatMap(_.insertOneT(userDoc))
			user       <- getUserByName(name)
		} yield user

		ret.map {
			case Some(user) => Right(user)
			case None       => Left("Cannot add authenticated user")
		}
	}

	override def setUserEmail(name: String, email: String): Task[Unit] = {
		// The filter excludes users who already have this email, so setting an unchanged value
		// matches nothing. Disabled or deleted users are never updated.
		val filter = CodexFilter.And(
			CodexFilter.Eq("name", BsonString(name)),
			CodexFilter.Not(CodexFilter.Eq("email",BsonString(email))),
			IsEnabled,
			NotDeleted
		)
		val update = CodexUpdate.Set("email", BsonString(email))

		for {
			users  <- AdminCollections.usersT
			reply  <- users.updateOneT(filter, update)
		} yield ()
	}

	override def setUserPrivileges(userId: String, privileges: Set[Privilege]): Task[Unit] = {
		val ps = privileges.flatMap { p => Try(BsonObjectId(p.id)).toOption }
		val filter = CodexFilter.Eq("_id", BsonObjectId(userId))
		val update = CodexUpdate.Set("privileges", BsonArray.fromIterable(ps))

		for {
			users  <- AdminCollections.usersT
			reply  <- users.updateOneT(filter, update)
		} yield ()
	}

	/**
	 * Worked example: the user has privileges [p1] and roles [r1], and enabled r1 has privileges
	 * [p2]. The result is the privilege names {name(p2), name(p1)}, merged as a set. If r1 were
	 * disabled it would still appear in roles but would add no privileges. Missing _id, name or
	 * enabled yields None, and a missing email becomes "".
	 */
	def assembleUser(us: Seq[Document], rs: Seq[Document], ps: Seq[Document]): Option[User] = {
		// Only non-deleted privileges and roles enter these maps. References to deleted or unknown
		// ids therefore vanish when they are looked up below.
		val privilegeMap = ps.flatMap(buildPrivilege).map(x => x.id -> x).toMap
		val roleMap = rs.flatMap(buildRole).map(x => x.id -> x).toMap

		for {
			doc          <- us.headOption
			id           <- doc.get("_id").map(oidString)
			name         <- doc.get[BsonString]("name").map(_.getValue)
			email        <- Some(doc.get[BsonString]("email").map(_.getValue).getOrElse(""))
			// oidString calls asObjectId, so a non-ObjectId element in the array throws instead of
			// being skipped.
			privilegeIds <- Some(doc.get("privileges").map(_.asArray.getValues.asScala.map(oidString)).map(_.toSet).getOrElse(Set.empty))
			enabled      <- doc.get[BsonBoolean]("enabled").map(_.getValue)
			privileges   <- Some(privilegeIds.flatMap(privilegeMap.get).map(_.name))
			roleIds      <- Some(doc.get("roles").map(_.asArray.getValues.asScala.map(oidString)).map(_.toSet).getOrElse(Set.empty))
			temporaryRoleIds <- Some(getTemporaryRoles(id, doc))
			fullRoles    <- Some((roleIds ++ temporaryRoleIds).flatMap(roleMap.get))
			roles        <- Some(fullRoles.map(_.toIdName))
			rolePrivileges <- Some(fullRoles.filter(_.enabled)
				.flatMap(_.privilegeIds).flatMap(privilegeMap.get).map(_.name))
		} yield User(id, name, email, roles, rolePrivileges ++ privileges, enabled)
	}

	/**
	 * Returns the role ids in the user's temporary subdocument while its expiresAt, in epoch
	 * milliseconds, is still in the future. A missing expiresAt defaults to 0 and so counts as
	 * expired. Any exception while reading is logged and yields an empty set.
	 */
	def getTemporaryRoles(userId: String, doc: Document): Set[String] = {
		val now = System.currentTimeMillis()
		try {
			doc.get[BsonDocument]("temporary").map(Document(_)).map { tr =>
				val expiresAt = tr.get[BsonDateTime]("expiresAt").map(_.getValue).getOrElse(0L)
				if (expiresAt < now) {
					// Removal runs fire-and-forget on the global scheduler, so this read is not
					// delayed and a failed removal never reaches the caller. The current call
					// already returns no temporary roles.
					removeTemporary(userId).runAsyncAndForget(Scheduler.global)
					Set.empty[String]
				} else
					tr.get("roles").map(_.asArray.getValues.asScala.map(oidString)).map(_.toSet).getOrElse(Set.empty)
			}.getOrElse(Set.empty)
		}
		catch {
			case ex: Exception => log.error(s"getTemporaryRoles unable to read content: $ex"); Set.empty
		}
	}

	/**
	 * Overwrites the whole temporary subdocument, so a second call replaces both the earlier roles
	 * and the earlier expiry. Ids that do not parse are dropped.
	 */
	override def setTemporaryRoles(userId: String, roleIds: Set[String], expiresAt: Long): Task[Unit] = {
		val filter = CodexFilter.Eq("_id", BsonObjectId(userId))
		val bsonRoleIds = BsonArray.fromIterable(roleIds.flatMap(s => Try(BsonObjectId(s)).toOption))
		val update = CodexUpdate.Set("temporary", BsonDocument(
			"expiresAt" -> BsonDateTime(expiresAt),
			"roles" -> bsonRoleIds
		))

		AdminCollections.usersT.flatMap { users =>
			users.updateOneT(filter, update).void
		}
	}

	/**
	 * Called from getTemporaryRoles once an expiry has passed. Unsetting the field makes later
	 * reads take the empty branch.
	 */
	def removeTemporary(userId: String): Task[Unit] = {
		val filter = CodexFilter.Eq("_id", BsonObjectId(userId))
		val update = CodexUpdate.Unset("temporary")

		AdminCollections.usersT.flatMap { users =>
			users.updateOneT(filter, update).void
		}
	}

	/**
	 * Documents lacking _id, name or description are skipped by buildPrivilege rather than failing
	 * the stream.
	 */
	override def getPrivileges(): Observable[Privilege] =
		for {
			privileges <- Observable.fromTask(AdminCollections.privilegesT)
			doc        <- privileges.findO(NotDeleted)
			reply      <- Observable.fromIterable(buildPrivilege(doc))
		} yield reply

	override def addPrivilege(name: String, desc: String): Task[Privilege] =
		for {
			objectId   <- Task { new ObjectId() }
			privileges <- AdminCollections.privilegesT
			result     <- privileges.insertOneT(Document("_id" -> objectId, "name" -> name, "description" -> desc))
			// This count covers the whole collection, deleted entries included, and is used only
			// for the log line.
			count      <- privileges.countDocumentsT()
			_          <- Task { log.info(s"Added privilege $name count=$count") }
			ret        <- Task { Privilege(objectId.toHexString, name, desc) }
		} yield ret

	def buildPrivilege(doc: Document): Option[Privilege] =
		for {
			id      <- doc.get[BsonObjectId]("_id").map(_.getValue.toHexString)
			name    <- doc.get[BsonString]("name").map(_.getValue)
			desc    <- doc.get[BsonString]("description").map(_.getValue)
		} yield Privilege(id, name, desc)

	/**
	 * The projection keeps only the fields buildUserIdName reads. Users without an enabled field
	 * are dropped.
	 */
	override def getUserIdNames(): Observable[UserIdName] =
		for {
			users  <- Observable.fromTask(AdminCollections.usersT)
			doc    <- users.findO(NotDeleted, CodexFindOptions.projections(CodexFindOptions.Retain("_id", "name", "enabled")))
			reply  <- Observable.fromIterable(buildUserIdName(doc))
		} yield reply

	override def getRoles(): Observable[Role] =
		for {
			roles <- Observable.fromTask(AdminCollections.rolesT)
			doc   <- roles.findO(NotDeleted)
			reply <- Observable.fromIterable(buildRole(doc))
		} yield reply

	override def getRoleIdNames(): Observable[RoleIdName] =
		for {
			roles <- Observable.fromTask(AdminCollections.rolesT)
			doc   <- roles.findO(NotDeleted, CodexFindOptions.projections(CodexFindOptions.Retain("_id", "name", "enabled")))
			reply <- Observable.fromIterable(buildRoleIdName(doc))
		} yield reply

	override def getPrivilege(name: String): Task[Option[Privilege]] = {
		val filter = CodexFilter.And(CodexFilter.Eq("name", BsonString(name)), NotDeleted)
		for {
			privileges <- AdminCollections.privilegesT
			// If several non-deleted privileges share the name, only the first buildable one is
			// returned.
			result     <- privileges.findO(filter).flatMap(d => Observable.fromIterable(buildPrivilege(d))).firstOptionL
		} yield result
	}

	override def getRoleByName(name: String): Task[Option[Role]] = {
		val filter = CodexFilter.And(CodexFilter.Eq("name", BsonString(name)), NotDeleted)
		for {
			roles  <- AdminCollections.rolesT
			result <- roles.findO(filter).flatMap(d => Observable.fromIterable(buildRole(d))).firstOptionL
		} yield result
	}

	/**
	 * A malformed id returns None without querying.
	 */
	override def getRoleById(id: String): Task[Option[Role]] = Try(BsonObjectId(id)) match {
		case Success(oid)   =>
			val filter = CodexFilter.And(CodexFilter.Eq("_id", oid), NotDeleted)
			for {
				roles  <- AdminCollections.rolesT
				result <- roles.findO(filter).flatMap(d => Observable.fromIterable(buildRole(d))).firstOptionL
			} yield result
		case Failure(err)   => Task.now(None)
	}

	/**
	 * Merges users reached through roles with users holding the privilege directly. The whole list
	 * is collected and deduplicated before anything is emitted, so a user who qualifies both ways
	 * appears once.
	 */
	override def getUsersWithPrivilege(p: Privilege): Observable[UserIdName] =
		Try(BsonObjectId(p.id)) match {
			case Success(pId)	=>
				val all = (usersWithRolePrivilege(pId) ++ usersWithDirectPrivilege(pId)).toListL.map(_.distinct)

				Observable.fromTask(all)
					.flatMap(list => Observable.fromIterable(list))

			case Failure(err)   => Observable.empty
		}

	override def getUsersWithRole(r: Role): Observable[UserIdName] = Try(BsonObjectId(r.id)) match {
		case Success(rId)   => usersWithRole(rId)
		case Failure(err)   => Observable.empty
	}

	/**
	 * The OptionT chain short-circuits to None when the user is absent, the setting is missing or
	 * the value is not a string. The key becomes part of a dotted path, so a key containing dots
	 * addresses a nested field.
	 */
	override def getUserSetting(id: String, key: String): Task[Option[String]] = Try(BsonObjectId(id)) match {
		case Success(uId) =>
			val optT = for {
				users <- OptionT { AdminCollections.usersT.map(Some.apply) }
				doc   <- OptionT { users.findO(CodexFilter.Eq("_id", uId)).firstOptionL }
				value <- OptionT { Task { BsonETL.get(doc, s"settings.$key").collect { case s: BsonString => s.getValue } } }
			} yield value

			optT.value
		case Failure(err)   => Task.now(None)
	}

	override def putUserSetting(id: String, key: String, value: String): Task[Unit] = Try(BsonObjectId(id)) match {
		case Success(uId) =>
			// MongoDB's $set on a dotted path creates the settings subdocument when it is absent.
			// A malformed id makes the call a no-op.
			val update = CodexUpdate.Set(s"settings.$key", BsonString(value))
			AdminCollections.usersT.flatMap { users =>
				users.updateOneT(CodexFilter.Eq("_id", uId), update).map(reply => ())
			}
		case Failure(err)   => Task.unit
	}

	override def removeUserSetting(id: String, key: String): Task[Unit] = Try(BsonObjectId(id)) match {
		case Success(uId) =>
			val update = CodexUpdate.Unset(s"settings.$key")
			AdminCollections.usersT.flatMap { users =>
				users.updateOneT(CodexFilter.Eq("_id", uId), update).map(reply => ())
			}
		case Failure(err)   => Task.unit
	}

	/**
	 * asObjectId throws on any other BSON type, so callers must pass only ObjectId values.
	 */
	private def oidString(bson: BsonValue): String = {
		bson.asObjectId.getValue.toHexString
	}

	// basic builders

	def buildUserIdName(doc: Document): Option[UserIdName] =
		for {
			id      <- doc.get[BsonObjectId]("_id").map(_.getValue.toHexString)
			name    <- doc.get[BsonString]("name").map(_.getValue)
			enabled <- doc.get[BsonBoolean]("enabled").map(_.getValue)
		} yield UserIdName(id, name, enabled)

	/**
	 * Unlike the typed get calls elsewhere, asObjectId and asString throw on a field of the wrong
	 * type. A missing privileges array drops the role.
	 */
	def buildRole(doc: Document): Option[Role] =
		for {
			id         <- doc.get("_id").map(_.asObjectId.getValue.toHexString)
			name       <- doc.get("name").map(_.asString.getValue)
			desc       <- doc.get("description").map(_.asString.getValue)
			privileges <- doc.get[BsonArray]("privileges").map(_.getValues.asScala.map(oidString))
			// forall on None gives true, so a role without an enabled field counts as enabled.
			enabled    <- Some(doc.get[BsonBoolean]("enabled").forall(_.getValue))
		} yield Role(id, name, desc, privilegeIds = privileges.toSet, enabled = enabled)

	def buildRoleIdName(doc: Document): Option[RoleIdName] =
		for {
			id      <- doc.get[BsonObjectId]("_id").map(_.getValue.toHexString)
			name    <- doc.get[BsonString]("name").map(_.getValue)
			// Same default as buildRole: a missing enabled field means enabled.
			enabled <- Some(doc.get[BsonBoolean]("enabled").forall(_.getValue))
		} yield RoleIdName(id, name, enabled = enabled)

	/**
	 * Emits the _id of every non-deleted privilege with this name, which can be zero, one or more
	 * ids.
	 */
	def privilegeId(p: String): Observable[BsonObjectId] =
		for {
			privileges <- Observable.fromTask(AdminCollections.privilegesT)
			doc        <- privileges.findO(CodexFilter.And(CodexFilter.Eq("name", BsonString(p)), NotDeleted))
			reply      <- Observable.fromIterable(doc.get[BsonObjectId]("_id"))
		} yield reply

	/**
	 * A user holding two roles that both grant the privilege is emitted twice.
	 * getUsersWithPrivilege removes such duplicates.
	 */
	def usersWithRolePrivilege(pId: BsonObjectId): Observable[UserIdName] =
		for {
			role      <- rolesWithPrivilege(pId)
			result    <- usersWithRole(role)
		} yield result

	def rolesWithPrivilege(p: BsonObjectId): Observable[BsonObjectId] =
		for {
			roles  <- Observable.fromTask(AdminCollections.rolesT)
			// Equality against an array field matches documents whose array contains the value, so
			// this finds roles listing the privilege.
			doc    <- roles.findO(CodexFilter.Eq("privileges", p))
			reply  <- Observable.fromIterable(doc.get[BsonObjectId]("_id"))
		} yield reply

	def usersWithDirectPrivilege(pid: BsonObjectId): Observable[UserIdName] =
		for {
			users  <- Observable.fromTask(AdminCollections.usersT)
			// Same array-contains match, applied to the privilege ids stored directly on users.
			doc    <- users.findO(CodexFilter.Eq("privileges", pid))
			reply  <- Observable.fromIterable(buildUserIdName(doc))
		} yield reply

	def usersWithRole(rid: BsonObjectId): Observable[UserIdName] =
		for {
			users  <- Observable.fromTask(AdminCollections.usersT)
			// Matches users whose permanent roles array contains the id. Temporary roles live in a
			// separate subdocument and are not searched.
			doc    <- users.findO(CodexFilter.Eq("roles", rid))
			reply  <- Observable.fromIterable(buildUserIdName(doc))
		} yield reply

	override def allowExtendedRoles: Boolean = true
}
