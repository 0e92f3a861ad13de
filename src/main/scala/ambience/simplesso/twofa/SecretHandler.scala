package ambience.simplesso.twofa

import ambience.simplesso.server.ServerModel.Username
import com.alvator.codex.CodexFilter.{And, Eq}
import monix.eval.Task
import org.mongodb.scala.bson.{BsonBoolean, BsonString}

import ambience.usersettings.twofa.{SecretHandler => Secrets}

/** Whether a login needs a TOTP code: the enabled identity of that name has a 2FA secret (user settings keep it). */
object SecretHandler {
  def requiresTotp(username: Username): Task[Boolean] =
    for {
      identities <- Secrets.identitiesT
      optDoc     <- identities.findO(And(Eq("name", BsonString(username.value)), Eq("enabled", BsonBoolean(true)))).firstOptionL
    } yield optDoc.flatMap(Secrets.extractSecret).isDefined
}
