/*
 * Checks a proposed password for a named user. It loads the user's document from the configured
 * identity collection and turns its oldPasswords into hashed strings. PasswordValidator then
 * returns either an error code or the hashed password.
 */
package ambience.usersettings

import ambience.usersettings.IdentityModel.ErrorCodes.NoCurrentUser
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.{CodexDB, CodexFilter}
import com.alvator.identity.HashedString
import com.typesafe.config.Config
import monix.eval.Task
import org.bson.BsonArray
import org.mongodb.scala.bson.BsonString

import scala.jdk.CollectionConverters._

object PasswordPolicyChecker extends LoggingHelper2 {

  /* ---------------------- Fields ------------------ */

  lazy val cltnT = {
    // Resolved on first use, so Config and CodexDB must already be registered with Elixir when
    // check first runs.
    val config = Elixir.get[Config]
    val userCltnName = config.getString("elixir.identity.user-collection")
    Elixir.get[CodexDB].getCodexCollection(userCltnName)
  }

  /* ---------------------- Public Class & Object Methods ------------------ */

  def check(userName: String, newPassword: String): Task[Either[Int, HashedString]] = {
    for {
      user <- cltnT.flatMap(_.findO(CodexFilter.Eq("name", BsonString(userName))).toListL)
    } yield {
      user match {
        case Nil =>
          log.warn(s"Unable to find user with name $userName")
          Left(NoCurrentUser)

        // Only the first matching document counts. A missing oldPasswords field gives an empty
        // history, and non-string entries are dropped.
        case userDoc :: tail =>
          val oldPasswords = userDoc.get[BsonArray]("oldPasswords") match {
            case None => Nil
            case Some(ops) => ops.getValues.asScala.toList
          }
          val op = oldPasswords.collect {
            case v: BsonString => v.getValue
          }.map(HashedString(_))
          val user = PasswordValidator.UserInfo(userName, op)
          PasswordValidator.check(Some(user), userName, newPassword)
      }
    }
  }
}
