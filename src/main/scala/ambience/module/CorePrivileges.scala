package ambience.module

import ambience.module.PrivilegeSupplier.Privilege

/** The privileges the code checks that no module declares; LaunchHelper adds them with the modules' own. */
object CorePrivileges {

  /** Keeps full access when the identity provider asks for a password change. */
  val NoForcePasswordChange: Privilege =
    Privilege("no-force-password-change", "Not restricted to user settings when a password change is due")

  val All: List[Privilege] = List(
    Privilege("mod-etl", "Allowed to upload ETL chain sets"),
    Privilege("mod-lifecycle", "Allowed to restart servers, clean up and read database statistics"),
    Privilege("mod-production-manager", "Receives production notifications"),
    Privilege("mod-audit-log-viewer", "Allowed to read the audit log"),
    Privilege("mod-activity-log-viewer", "Allowed to read the activity log"),
    Privilege("mod-events-log-viewer", "Allowed to read the event log"),
    NoForcePasswordChange)

  /** Left out of the privileges the initial user starts with: they must be granted on purpose. */
  val ExplicitlyGranted: Seq[Privilege] = List(NoForcePasswordChange)
}
