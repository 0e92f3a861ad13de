/*
 * Decides whether a user may read or write repository paths from the ACLs attached to path
 * entries. forT gives holders of the admin privilege an unrestricted checker and everyone else an
 * ACL-evaluating one. That checker fetches entries through its ACLAccess, keeps those with ACL
 * entries, and matches each entry's "by" field against the user's identities.
 */
package ambience
package repository

import com.alvator.arch._
import module._
import api._
import api.RepositoryAccessChecker.ACL

import monix.eval.Task
import monix.reactive._

object AccessChecker {

	lazy val userDB = Elixir.get[UserDB]

	/**
	 * Each call builds a fresh ACLAccessCache for the non-admin checker.
	 */
	def forT(user: UserDB.User, primeCache: Boolean = false): Task[RepositoryAccessChecker] = {
		Task {
			if (user.privileges contains "mod-repository-admin") {
				new AdminAccessChecker(user)
			} else {
				new UserAccessChecker(user, new ACLAccessCache())
			}
		}
	}

	def getRoleSet(userId: String) = {
		userDB.getUserById(userId).map { optUser =>
			optUser.map { user =>
				// Disabled roles are dropped, and an unknown user id yields an empty set.
				user.roles.filter(_.enabled).map(_.id)
			}.getOrElse(Set.empty)
		}
	}

	def readO[T](checker: RepositoryAccessChecker, fn: T => Path)(t: T) = {
		// Emits t when its path is readable and nothing otherwise, so flatMapping this over a
		// stream filters it.
		Observable.fromTask(checker canRead fn(t)).flatMap { ok =>
			if (ok) Observable.now(t) else Observable.empty
		}
	}

}

class AdminAccessChecker(val user: UserDB.User) extends RepositoryAccessChecker {

	def canRead (path: Path): Task[Boolean] = Task.now(true)
	def canWrite(path: Path): Task[Boolean] = Task.now(true)

	def canReadLeaf (path: Path): Task[Boolean] = Task.now(true)
	def canWriteLeaf(path: Path): Task[Option[Boolean]] = Task.now(Some(true))

	def canWrite(acl: ACL) = true

}

class UserAccessChecker(val user: UserDB.User, mdAccess: ACLAccess) extends RepositoryAccessChecker with LoggingHelper2 {

	lazy val userId = user.id
	/**
	 * Enabled role a, disabled role b and user u give credentials role-a, user-u and *.
	 */
	lazy val roleIds = user.roles.filter(_.enabled).map(_.id)

	// Identities matched against the "by" field of ACL entries
	lazy val credentials = roleIds.map("role-" + _) + ("user-" + userId) + "*"

	def canRead(path: Path): Task[Boolean] = for {
		list <- mdAccess fromRoot path
		acls <- Task { list.filter(_.acl.nonEmpty) }
		// If no entry on the path carries an ACL, read is granted; otherwise every ACL found must
		// match a credential.
		ok   <- Task { acls.isEmpty || (acls forall canRead) }
		_    <- Task { log.info(s"canRead ${ path.toString } $ok (acls=$acls)") }
	} yield ok

	def canWrite(path: Path): Task[Boolean] = for {
		list <- mdAccess fromRoot path
		acls <- Task { list.filter(_.acl.nonEmpty) }
		// Unlike canRead, no ACLs means false: the first ACL-bearing entry must grant write, and
		// all of them must grant read.
		ok   <- Task { acls.headOption.exists(canWriteMetadataACL) && (acls forall canRead) }
	} yield ok

	def canReadLeaf(path: Path): Task[Boolean] = for {
		list <- mdAccess getItem path
		acls <- Task { list.filter(_.acl.nonEmpty) }
		ok   <- Task { acls.isEmpty || (acls forall canRead) }
	} yield ok

	def canWriteLeaf(path: Path): Task[Option[Boolean]] = for {
		list <- mdAccess getItem path
		acls <- Task { list.filter(_.acl.nonEmpty) }
		// None when the item carries no non-empty ACL, leaving that case to the caller.
		ok   <- Task { acls.map(canWriteMetadataACL) }
	} yield ok

	def canRead(acl: Metadata.ACL): Boolean = acl.acl exists { a => credentials contains a.by }
	def canWrite(acl: ACL): Boolean = acl.acl.filter(_.write) exists { a => credentials contains a.by }
	def canWriteMetadataACL(acl: Metadata.ACL): Boolean = acl.acl.filter(_.write) exists { a => credentials contains a.by }

}
