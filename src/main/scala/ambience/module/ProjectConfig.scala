package ambience
package module

import java.io.File
import java.util.concurrent.TimeUnit.MILLISECONDS

import com.typesafe.config.Config

import scala.util.Try

import com.alvator.arch.param.Template
import com.alvator.arch.util.ConfigUtil._
import com.alvator.arch.{Crypt, LoggingHelper2}
import com.alvator.gravity.Gravity.{Header, Headers}
import com.alvator.webserver.Avatar

object ProjectConfig {
  final case class ModuleConfig(`class`: String, enabled: Option[Boolean]) {
    /**
     * A module with no "enabled" setting counts as enabled.
     */
    def isEnabled: Boolean = enabled.getOrElse(true)
  }
  final case class ModuleList(modules: Map[String, ModuleConfig])

  /** Check for encrypted values. Strings with the correct prefix are
    * decrypted.
    */
  def encPrefixDecrypt(s: String): String = Crypt.encPrefixDecrypt(s)

  val MirrorAll: Template = Template("$in")

  final case class MirrorDefinition(
    name: String,
    nameSub: Option[Template],
    valueSub: Option[Template]
  )
}

class ProjectConfig(val config: Config, licenceManager: ModuleControl)
    extends HttpsSetup.Options with Avatar.Options with LoggingHelper2 {
  import ProjectConfig.{MirrorDefinition, ModuleList}

  val pc: Config = config.getConfig("ambience")

  val https: Config = pc.getConfig("https")

  // web server
  val BindAddress: String = pc.getString("bindAddress")
  val BindPort: Int = pc.getInt("bindPort")
  val BindEnabled: Boolean = pc.getBoolean("web.bind-enabled")
  val HttpsEnabled: Boolean = https.getBoolean("enabled")
  val Keystore: String = https.getString("keystore")
  val KeystoreType: String = https.getString("keystore-type")
  val KeystorePassword: String =
    Crypt.encPrefixDecrypt(https.getString("keystore-password"))

  // server info available to modules
  val ElxVersion: String = Try(pc.getString("ElxVersion")).getOrElse("<Unknown>")
  val ElxRelease: String = Try(pc.getString("ElxRelease")).getOrElse("<Unknown>")

  // project wide values
  val MaxNameLength: Int = config.getInt("ambience.max-name-length")

  // run mode. Should be "development" in development. Anything else
  // counts as production.
  val ProductionMode: Boolean = ! (pc.getString("runMode").toLowerCase == "development")

  if (! ProductionMode) log.warn("ProductionMode: false")

  // web related config
  val WebURL: String = pc.getString("web.url").stripSuffix("/").trim

  /**
   * The duration is read in milliseconds, so "30m" becomes 1800000.
   */
  val WebSessionTimeout: Long =
    pc.getDuration("web.session-timeout", MILLISECONDS)

  val WebEnforceSingleSession: Boolean =
    pc.getBoolean("web.enforce-single-session")

  val SessionCleanerExpiry: Long =
    pc.getDuration("session-cleaner.expiry", MILLISECONDS)

  val WebTerminateDeadline: Long =
    pc.getDuration("web.terminate-deadline", MILLISECONDS)

  val WebRoot: String = pc.getString("web.root")

  /**
   * Construction fails if the web root path does not exist. It only checks that the path exists,
   * not that it is a directory.
   */
  val WebRootDir: File = {
    val dir = new File(WebRoot)

    if (! dir.exists)
      throw new IllegalStateException(
        s"WebRoot ${dir.getAbsolutePath()} does not exist"
      )

    dir
  }

  val AvatarURL: String = pc.getString("avatar-url")

  /** Response headers, a map of header names to header values. Entries with
    * empty values are skipped.
    */
  val WebResponseHeaders: Headers = decode[Map[String, String]](
    pc.getConfig("web.response-headers")
  ) match {
    case Right(map) =>
      Headers(
        map.filter { _._2.nonEmpty} . map{ kv => Header(kv._1, kv._2) }.toList
      )
    // A malformed response-headers section aborts construction.
    case Left(ex) =>
      throw new RuntimeException(s"Can't parse web response-headers: $ex")
  }

  def mirrorAll(s: String): Option[Template] =
    // Only the exact literal "${in}" yields None. Any other string, including "$in", becomes a
    // Template.
    if (s == "${in}") None
    else Some(Template(s))

  /** List of headers to mirror in http responses. Entries need both a name
    * and a value to be included.
    */
  val WebMirrorHeaders: List[MirrorDefinition] = (getConfigMap(
    pc, "web.mirror-headers"
  ) flatMap { case (key, valueCfg) =>
    // An entry missing a string "name" or "value" is dropped without any error.
    for {
      name <- Try{ valueCfg.getString("name") }.toOption
      value <- Try{ valueCfg.getString("value") }.toOption
    } yield {
      // The key is lowercased, so two keys that differ only in case produce two entries with the
      // same name.
      MirrorDefinition(key.toLowerCase, mirrorAll(name), mirrorAll(value))
    }
  }).toList

  // All modules, regardless of enabled status
  val AllModules: ModuleList = ModuleConfigLoader(this)

  // only the enabled and licensed modules.
  val Modules: ModuleList = ModuleList(
    AllModules.modules filter { kv => kv._2.isEnabled && licenceManager.isLicensed(kv._1) }
  )

  // Sorted by name so the log output is stable between runs.
  log.debug(s"Configured modules: ${Modules.modules.toList.sortBy{_._1}}")

  /**
   * The list follows the map's iteration order, not the order in the config file.
   */
  val ModuleClasses: List[Module.ModuleClass] = Modules.modules.map{ kv =>
    Module.ModuleClass(kv._1, kv._2.`class`)
  } .toList

  /** Tool name, subtext, and links for documentation and support
    */
  val toolInfo: Config = config.getConfig("ambience.tool-info")
  val ToolName: String = toolInfo.getString("name")
  val ToolSubtext: String = toolInfo.getString("subtext")
  val WebsiteName: String = toolInfo.getString("website.name")
  val WebsiteURL: String = toolInfo.getString("website.url")
  val DocumentationName: String = toolInfo.getString("documentation.name")
  val DocumentationURL: String = toolInfo.getString("documentation.url")

  // mongo db name holding the various tables
  val MongoDatabase: String = config.getString("elixir.mongo.database")

  /** Auto login
    * Allow (or don't allow) use of the auto login credentials.
    */
  val AutoLoginEnabled: Boolean = config.getBoolean("ambience.auto-login.enabled")

  /** Username for auto login.
    */
  val AutoLoginUser: String = config.getString("ambience.auto-login.user")

  /** Email address for auto login.
    */
  val AutoLoginEmail: String = config.getString("ambience.auto-login.email")
}
