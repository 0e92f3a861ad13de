/*
 * Reads login identities from a named collection and turns each into a UserPassword. An identity
 * is found by its ObjectId or by its name, and only the first match counts. A document without
 * both _id and password is reported as NotFound.
 */
package ambience.simplesso.identity

import ambience.usersettings.twofa.SecretHandler
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.CodexCollection
import com.alvator.codex.CodexFilter.Eq
import com.alvator.identity.HashedString
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonBoolean, BsonObjectId, BsonString}

/** The identities (the identity module's collection) that simple-sso logs in against. */
class IdentityDB(h: SSOLoginHandler, userCollectionName: String) extends LoggingHelper2 {
  import IdentityDB._

  /**
   * Memoized, so the collection is fetched once and the same handle serves every later lookup.
   */
  lazy val usersT: Task[CodexCollection] = h.codexDB.getCodexCollection(userCollectionName).memoize

  def getUserPassword(oid: BsonObjectId): Task[Either[PasswordError, UserPassword]] = find(Eq("_id", oid))

  def getUserPassword(name: String): Task[Either[PasswordError, UserPassword]] = find(Eq("name", BsonString(name)))

  private def find(filter: com.alvator.codex.CodexFilter): Task[Either[PasswordError, UserPassword]] =
    usersT.flatMap(_.findO(filter).firstOptionL).map {
      // Both fields are checked before toUserPassword, which reads _id with `.get`.
      case Some(doc) if doc.contains("_id") && doc.contains("password") => Right(toUserPassword(doc))
      case _                                                            => Left(PasswordError.NotFound)
    }
}

object IdentityDB {
  sealed trait PasswordError
  object PasswordError {
    case object NotFound         extends PasswordError
    case object UserLimitReached extends PasswordError
  }

  /**
   * A missing or non-boolean "enabled" counts as false, so such an identity is refused as
   * disabled. A non-string password becomes an empty HashedString.
   */
  def toUserPassword(doc: Document): UserPassword = UserPassword(
    doc.get[BsonObjectId]("_id").get,
    doc.get[BsonBoolean]("enabled").exists(_.getValue),
    HashedString(doc.get[BsonString]("password").map(_.getValue).getOrElse("")),
    SecretHandler.extractSecret(doc))
}
