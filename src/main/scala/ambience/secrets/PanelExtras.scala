/*
 * Models who can be granted access: users, roles and a wildcard, each converting through asAccess
 * to an Access record whose accessType is "User", "Role" or "*". Accesses wraps a vector of such
 * records.
 */
package ambience.secrets

object PanelExtras {
  /**
   * Sealed, so matches over User, Role and All can be checked for exhaustiveness by the compiler.
   */
  sealed trait Accessor extends Product with Serializable {
    val name: String
    def asAccess: Access
  }
  final case class Accesses(access: Vector[Access])
  final case class Access(accessType: String, id: String, name: String)
  final case class AllUserRoles(allUsers: List[User], allRoles: List[Role])
  final case class User(id: String, name: String) extends Accessor {
    override def asAccess = Access("User", id, name)
  }
  final case class Role(id: String, name: String) extends Accessor {
    override def asAccess = Access("Role", id, name)
  }
  // Wildcard accessor matching everyone
  case object All extends Accessor {
    override val name = "*"
    /**
     * All three fields are "*", unlike User and Role, which carry their own id and name.
     */
    override def asAccess = Access("*", "*", "*")
  }
}
