package ambience.simplesso.identity

import ambience.usersettings.twofa.TOTPSecret
import com.alvator.identity.HashedString
import org.mongodb.scala.bson.BsonObjectId

/** What a login checks of an identity: its id, whether it is enabled, its password hash and its TOTP secret. */
final case class UserPassword(id: BsonObjectId, enabled: Boolean, password: HashedString, totp: Option[TOTPSecret])
