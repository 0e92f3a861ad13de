/*
 * Declares modules that list the named, described privileges they require.
 */
package ambience
package module

trait PrivilegeSupplier
{
  def requiredPrivileges: List[PrivilegeSupplier.Privilege]
}

object PrivilegeSupplier
{
  case class Privilege(name: String, description: String)
}
