package ambience

import io.circe.derivation.Configuration

/** The replies of the system information (sysinfo) module. */
object SysInfo {
  object Reply {
    /** Their JSON keeps the Scala field names. */
    val configuration: Configuration = Configuration.default
  }
}
