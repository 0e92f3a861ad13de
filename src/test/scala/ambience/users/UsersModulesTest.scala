package ambience.users

import ambience.module.UserDB
import ambience.testkit.TestServer
import com.alvator.arch.Elixir
import io.circe.Json
import io.circe.parser.parse
import monix.execution.Scheduler.Implicits.global
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}

/** users, roles, privileges and api-tokens built from their ModuleClass, their document routes over HTTP. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class UsersModulesTest {
  private val server = new TestServer()
  server.serve("users" -> "ambience.users.UsersModule", "roles" -> "ambience.users.RolesModule",
    "privileges" -> "ambience.users.PrivilegesModule", "api-tokens" -> "ambience.users.APITokensModule")
  server.addUser("boss", List("mod-users", "mod-roles", "mod-privileges", "mod-api-tokens"))
  private val boss = Some("boss-token")

  @AfterAll def stop(): Unit = server.stop()

  private def json(path: String, body: Option[String] = None, token: Option[String] = boss): Json = {
    val r = server.send(path, body, token)
    assertEquals(200, r.statusCode, r.body)
    parse(r.body).toOption.getOrElse(Json.Null)
  }
  private def idOf(list: Json, name: String): String = list.asArray.get
    .find(_.hcursor.get[String]("name").contains(name)).flatMap(_.hcursor.downField("_id").get[String]("$oid").toOption)
    .getOrElse(fail(s"$name not in $list"))

  @Test def roleGivenToAnAddedUserWhoseIssuedTokenIsUsed(): Unit = {
    // a privilege listed
    val privileges = idOf(json("privileges/data"), "mod-privileges")
    // a privilege's name is stored trimmed
    json("privileges/data", Some("""{"name": " auditors ", "description": ""}"""))
    idOf(json("privileges/data"), "auditors")
    // a role given
    json("roles/data", Some(s"""{"name": "clerks", "description": "", "enabled": true, "privileges": [{"$$oid": "$privileges"}]}"""))
    val clerks = idOf(json("roles/data"), "clerks")
    // a user added with that role
    json("users/data", Some(s"""{"name": "carol", "enabled": true, "roles": [{"$$oid": "$clerks"}]}"""))
    val carol = idOf(json("users/data"), "carol")
    assertEquals(Some(Set("mod-privileges")), Elixir.get[UserDB].getUserById(carol).runSyncUnsafe().map(_.privileges))
    // an API token issued for her, then used: she may list privileges, not open the users page
    val token = json("api-tokens/data", Some(s"""{"userId": {"$$oid": "$carol"}, "enabled": true}""")).hcursor.get[String]("token")
    assertTrue(token.isRight, token.toString)
    assertEquals(privileges, idOf(json("privileges/data", token = token.toOption), "mod-privileges"))
    assertEquals(403, server.send("users/index.html", token = token.toOption).statusCode)
    assertNotEquals(200, server.send("privileges/data", token = Some("no-such-token")).statusCode)
    // the user deleted is gone from the list
    json(s"users/data-delete/$carol", Some(""))
    assertFalse(json("users/data").noSpaces.contains("carol"))
  }
}
