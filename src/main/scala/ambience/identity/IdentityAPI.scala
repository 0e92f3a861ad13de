/*
 * Looks up enabled users by name in the module's identities collection and converts the first
 * matching document to a UserInfo; password reset delegates to the module and turns its result
 * message into an optional error.
 */
package ambience
package identity

import api.Identity
import Identity._

import monix.eval._

import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document

import com.alvator.arch._
import com.alvator.codex._

class IdentityAPI(module: SimpleIdentityModule) extends Identity with LoggingHelper2 {
  def lookupUserInfo(name: Username): Task[Option[UserInfo]] =  {
    val withName = CodexFilter.Eq("name", BsonString(name.value))
    val withEnabled = CodexFilter.Eq("enabled", BsonBoolean(true))
    val filter = CodexFilter.And(withName, withEnabled)
    for {
      coll <- module.identitiesT
      // Only the first match is used; a document lacking _id, name or email yields None, not a
      // failure.
      dopt <- coll.findO(filter).firstOptionL
    } yield dopt match {
      case Some(doc) => buildUserInfo(doc)
      case None => None
    }
  }

  // Yields a UserInfo only when id, name and email are all present
  private def buildUserInfo(doc: Document): Option[UserInfo] =  for {
      id    <- doc.get[BsonObjectId]("_id").map(_.getValue.toHexString).map(UserId(_))
      name  <- doc.get[BsonString]("name").map(_.getValue).map(Username(_))
      email <- doc.get[BsonString]("email").map(_.getValue).map(Email(_))
    } yield UserInfo(id, name, email)

  def resetPassword(userId: UserId): Task[Option[ErrorMessage]] =
    // LogMessage.None means success; any other message is logged and its text returned.
    module.resetPassword(BsonObjectId(userId.value)).map {
      case LogMessage.None =>
        log.info(s"Reset sucessful")
        None
      case msg =>
        log(msg)
        Some(ErrorMessage(msg.msg))
    }
}
