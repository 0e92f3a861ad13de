package ambience
package reportportal

/** A user or role a result is shared with, as the portal shows it: `type` is "User" or "Role". */
final case class Access(`type`: String, id: String, name: String)

final case class User(id: String, name: String) {
  def asAccess: Access = Access("User", id, name)
}

final case class Role(id: String, name: String) {
  def asAccess: Access = Access("Role", id, name)
}

/** The users and roles a result may be shared with. */
final case class AllUserRoles(users: List[User], roles: List[Role]) {
  def +(other: AllUserRoles): AllUserRoles =
    AllUserRoles((users ++ other.users).distinct, (roles ++ other.roles).distinct)

  /** Only the users also in `allowed`. */
  def retainUsers(allowed: List[User]): AllUserRoles = copy(users = users.filter(allowed.contains))
}
