/*
 * Declares four panel item type tags built from fixed strings, plus immutable case classes holding
 * the paths, access rules, users and roles passed with them.
 */
package ambience
package repository

import ambience.panel.Panel.ItemType

object PanelExtras {

  val FolderChooser   = ItemType("Extra-FolderChooser")
  val AccessRights    = ItemType("Extra-AccessRights")
  val MultiFileDelete = ItemType("Extra-MultiFileDelete")
  /**
   * Unlike the three tags above, this tag's string has no Extra- prefix.
   */
  val DeleteWarning   = ItemType("Delete-Warning")

  final case class FolderChooserSetup(value: String)

  final case class AccessRightsSetup(path: String)
  final case class AccessRightsChange(path: String, acl: ARChange)

  /**
   * Same fields as ACL, but without the user and role lists.
   */
  final case class ARChange(path: String, definedAt: String, rules: List[Access])

  final case class ACL(path: String, definedAt: String, rules: List[Access], allUsers: List[User], allRoles: List[Role])
  final case class Access(by: String, write: Boolean)

  final case class User(id: String, name: String)
  final case class Role(id: String, name: String)

  final case class MultiFileDeleteSetup(path: String)
  final case class DeleteWarningSetup(path: String)
}
