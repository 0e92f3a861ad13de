/*
 * Authenticates users against a fixed set defined under the `simple-server.users` configuration
 * section. The set is read lazily, on the first `matches` call, into an immutable map keyed by
 * username. `matches` looks the name up and checks the password against the stored hash with
 * `UserManagement.validate`. The result is returned as an already completed `Task`.
 */
package ambience
package simplesso

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.typesafe.config.Config
import monix.eval.Task

import monix.execution.Scheduler.Implicits.global as scheduler

class SimpleUserDB extends server.UserDB with LoggingHelper2 {

  import java.security.MessageDigest

  import com.alvator.identity.{HashedString, UserManagement}
  import simplesso.server.ServerModel.{SimpleUserRecord, Username, UserRecord}

  import java.nio.charset.StandardCharsets

  val sha256: MessageDigest = MessageDigest.getInstance("SHA-256")
  val UTF8 = StandardCharsets.UTF_8

  /**
   * `Elixir` must already hold a `Config` when this is first read. A missing `email`, `password`
   * or `json` entry throws at that point.
   */
  private lazy val users = {
    import ambience.simplesso.server.ServerModel.*

    import scala.jdk.CollectionConverters.*
    import scala.util.Try

    val users = new scala.collection.mutable.HashMap[Username, SimpleUserRecord]()

    val config = Elixir.get[Config]

    val all = config.getConfig(s"simple-server.users")
    config.getObject(s"simple-server.users").keySet().asScala.foreach { key =>
      val config = all.getConfig(key)

      // Each config key supplies both the subject and the username.
      val sub = Sub(key)
      val un = Username(key)
      val em = Email(config.getString("email"))
      // A user with no `totp` entry gets an empty TOTP value instead of an error.
      val totp = Totp(Try(config.getString("totp")).toOption.getOrElse(""))
      val hp = HashedPassword(config.getString("password"))
      val ro = false
      val json = Json(config.getString("json"))
      users += (un -> SimpleUserRecord(sub, un, em, totp, hp, ro, json))
    }

    log.info(s"${users.size} Users")
    users.values.toList.sortBy(_.username.value).foreach(s => log.info(s"${s.username}"))

    users.toMap
  }

  import ambience.simplesso.server.ServerModel

  override def matches(name: ServerModel.Username, password: ServerModel.Password, totp: ServerModel.Totp): Task[Option[ServerModel.UserRecord]] = {
    // An unknown username and a failed password check both yield `None`.
    val ret = users.get(name).flatMap(user => {
      val enc = HashedString(user.hashedPassword.value)
      if UserManagement.validate(name.value, password.value, enc)
      then Some(user.asUserRecord)
      else Option.empty[UserRecord]
    })

    Task.now(ret)
  }
}
