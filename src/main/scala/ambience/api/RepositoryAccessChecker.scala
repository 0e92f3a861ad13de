/*
 * Abstracts permission decisions for one user. Path checks return Task, while canWrite(acl)
 * decides synchronously from an ACL value.
 */
package ambience.api

import ambience.api.RepositoryAccessChecker.ACL
import ambience.module.UserDB.User
import com.alvator.arch.Path
import monix.eval.Task

trait RepositoryAccessChecker {
  def user: User

  def canRead(path: Path): Task[Boolean]
  def canWrite(path: Path): Task[Boolean]
  def canReadLeaf(path: Path): Task[Boolean]
  /**
   * Unlike canReadLeaf, the Option result allows a leaf write check to give no decision at all.
   */
  def canWriteLeaf(path: Path): Task[Option[Boolean]]

  def canWrite(acl: ACL): Boolean
}

object RepositoryAccessChecker {
  final case class ACL(acl: List[Access] = Nil)
  final case class Access(by: String, write: Boolean)
}
