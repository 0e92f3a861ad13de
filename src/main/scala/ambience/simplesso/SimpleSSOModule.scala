/*
 * Builds the single sign-on request handler from configuration. It reads the HTTPS flag and the
 * `elixir.sso.server` settings, then loads the user and client database classes by name and
 * registers them with Elixir. It picks a session-state store, wires `ServerHandler`,
 * `ResetHandler` and the standard route around it, and exposes local user info to other code as a
 * `LocalInfoSupplier`. `route` is built once, when the module is constructed.
 */
package ambience
package simplesso

import java.util.concurrent.TimeUnit

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.typesafe.config.Config

import monix.execution.Scheduler.Implicits.global as scheduler

class SimpleSSOModule(val projectConfig: module.ProjectConfig
                      , val webReply : com.alvator.webserver.WebReply
) extends module.Module with LoggingHelper2 {

  import com.alvator.gravity.Gravity.Handler

  val id = "simple-sso"
  val name = "Simple SSO"

  val url = ""

  val config: Config = projectConfig.config

  def buildStandardRoute(): Handler =
    import com.alvator.codex.CodexDB

    import simplesso.server.ServerModel.ServerConfig
    import simplesso.server.{
      ClientDB,
      DefaultSSOServerState,
      LocalInfoRequest,
      ResetHandler,
      ServerHandler,
      SSOServerState,
      SSOStandardRoute,
      UserDB
    }
    import sso.client.ClientModel.LocalInfoSupplier

    val isHttps = config.getBoolean("ambience.https.enabled")

    val ssoConfig = config.getConfig("elixir.sso.server")

    val cookieName = ssoConfig.getString("cookie-name")
    // Durations are read as milliseconds, so a configured value of 30 minutes becomes 1800000.
    val SessionLength = ssoConfig.getDuration("session-length", TimeUnit.MILLISECONDS)
    val MaxLoginDelay = ssoConfig.getDuration("max-login-delay", TimeUnit.MILLISECONDS)

    val UserdbName =  ssoConfig.getString("user-database")
    val ClientdbName = ssoConfig.getString("client-database")

    val classLoader = Thread.currentThread.getContextClassLoader

    // The configured name must be a fully qualified class on the context class loader's path, or
    // this throws `ClassNotFoundException` and construction fails.
    val clientDBcls: Class[ClientDB] = Class.forName(ClientdbName, true, classLoader).asInstanceOf[Class[ClientDB]]
    Elixir.register[ClientDB](clientDBcls)
    val clientdb = Elixir.get[ClientDB]

    val userDBcls: Class[UserDB] = Class.forName(UserdbName, true, classLoader).asInstanceOf[Class[UserDB]]
    Elixir.register[UserDB](userDBcls)
    val userdb = Elixir.get[UserDB]

    // A module running under ambience keeps server state in CodexDB; otherwise the default state
    // object is used.
    val serverState: SSOServerState = if Elixir.get[module.ModuleControl].isAmbience
    then {
      CodexDBSSOServerState(Elixir.get[CodexDB])
    } else {
      DefaultSSOServerState
    }

    val serverConfig = ServerConfig(isHttps, cookieName, SessionLength, MaxLoginDelay)
    val serverHandler = ServerHandler(this, serverConfig, userdb, clientdb, serverState)
    val resetHandler = ResetHandler(this, serverState, serverHandler)
    
    val ssoStandardRoute =
      SSOStandardRoute(projectConfig, cookieName, serverHandler, resetHandler)

    val localInfoRequest = LocalInfoRequest(serverHandler, serverState)
    
    // Registered as an instance so that code elsewhere can obtain local info through Elixir using
    // the same handler and state as the route.
    Elixir.registerInstance[LocalInfoSupplier](localInfoRequest)
    
    ssoStandardRoute()

  /**
   * Any failure while building is printed and then rethrown, so the module cannot be constructed
   * without a working route.
   */
  val route : Handler = try {
    buildStandardRoute()
  } catch {
    case (ex: Throwable) => {
        ex.printStackTrace()
        throw ex
      }
  }

}
