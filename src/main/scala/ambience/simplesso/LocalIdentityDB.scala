/*
 * Enforces an optional licence cap on how many local identities can log in, on top of the password
 * lookups inherited from IdentityDB. The cap comes from "identity-limit" in the licence config.
 * When it is set, each lookup loads the first `limit` enabled, named users in name order and
 * answers only for users inside that window. Users outside it get UserLimitReached if the base
 * lookup would have succeeded, and the base error otherwise. With no cap, both lookups delegate
 * straight to the parent.
 */
package ambience.simplesso

import ambience.module.LicenceConfig
import ambience.simplesso.identity.IdentityDB.{PasswordError, toUserPassword}
import ambience.simplesso.identity.{IdentityDB, SSOLoginHandler, UserPassword}
import com.alvator.arch.Elixir
import com.alvator.codex.CodexFilter.{And, Eq, Exists}
import com.alvator.codex.CodexFindOptions.Ascending
import com.alvator.codex.CodexFindOptions
import monix.eval.Task
import org.mongodb.scala.bson.{BsonBoolean, BsonObjectId, BsonString}

import scala.util.Try

class LocalIdentityDB (identityModule: SSOLoginHandler, userCollectionName: String)
  extends IdentityDB(identityModule, userCollectionName) {

  private lazy val licConfig = Elixir.get[LicenceConfig].config
  /**
   * A missing key or a value that is not an integer both yield None, which means no cap at all.
   */
  private val optIdentityLimit = if (licConfig.hasPath("identity-limit")) Try(licConfig.getInt("identity-limit")).toOption else None

   optIdentityLimit.foreach{limit =>
     log.info("identity-limit=" + limit)
   }

  // With a limit, only the first `limit` enabled users (sorted by name) may log in
  override def getUserPassword(oid: BsonObjectId): Task[Either[PasswordError, UserPassword]] = {
    optIdentityLimit match{
      case Some(limit) => {
        val filter = And(Exists("name"), Eq("enabled", BsonBoolean(true)))
        val options = CodexFindOptions(None, Some(Ascending("name")), None, Some(limit))

        usersT.flatMap { coll =>
          coll.findO(filter, options).toListL.flatMap { choices =>
            // Example with limit 2 and enabled users alice, bob and carol: the window holds alice
            // and bob, so carol's id is not found here.
            choices.find(_.get[BsonObjectId]("_id").contains(oid)).map(toUserPassword) match {
              case Some(up) => Task.now(Right(up))
              case None => {
                // The base lookup runs again so that unknown or otherwise invalid users keep their
                // usual error instead of being reported as over the limit.
                super.getUserPassword(oid).map {
                  case Left(err) => Left(err)
                  case Right(up) => Left(PasswordError.UserLimitReached)
                }
              }
            }
          }
        }
      }
      case None => super.getUserPassword(oid)
    }
  }

  override def getUserPassword(name: String): Task[Either[PasswordError, UserPassword]] = {
    optIdentityLimit match{
      case Some(limit) => {
        val filter = And(Exists("name"), Eq("enabled", BsonBoolean(true)))
        val options = CodexFindOptions(None, Some(Ascending("name")), None, Some(limit))

        usersT.flatMap { coll =>
          coll.findO(filter, options).toListL.flatMap { choices =>
            // Users are matched by exact BSON string equality on the name, applied to the same
            // sorted, capped window as the id lookup.
            choices.find(_.get[BsonString]("name").contains(BsonString(name))).map(toUserPassword) match {
              case Some(up) => Task.now(Right(up))
              case None => {
                super.getUserPassword(name).map {
                  case Left(err) => Left(err)
                  case Right(up) => Left(PasswordError.UserLimitReached)
                }
              }
            }
          }
        }
      }
      case None => super.getUserPassword(name)
    }
  }
}
