/*
 * Supplies ACL lookups by path, either straight from Metadata or through ACLAccessCache, which
 * hands back each lookup as a memoized Task and builds the ACL chain from a path towards the root.
 */
package ambience
package repository

import Metadata.*

import java.util.concurrent.ConcurrentHashMap
import scala.jdk.CollectionConverters.*
import com.alvator.arch.Path

import monix.eval.Task

trait ACLAccess:
  def fromRoot(path: Path): Task[List[ACL]]
  def getItem (path: Path): Task[Option[ACL]]

object DirectACLAccess extends ACLAccess:
  def fromRoot(path: Path) = Metadata.fromRoot(path).map(_.map(_.acl))
  def getItem (path: Path) = Metadata.apply   (path).map(_.map(_.acl))

class ACLAccessCache extends ACLAccess:
  val aclCache = (ConcurrentHashMap[Path, Task[Option[ACL]]]()).asScala
  
  // Collects the ACLs from the given path up towards the root, stopping at the first path without one
  override def fromRoot(path: Path): Task[List[ACL]] =
    // An empty path ends the recursion with its own ACL or Nil; results run nearest first, so a/b
    // yields b's, a's, then the empty path's.
    if path.isEmpty then getItem(path).map(_.toList)
    else getItem(path).flatMap {
      case Some(md) => fromRoot(path.parent).map(list => md :: list)
      case None     => Task.now(Nil)
    }
  
  override def getItem(path: Path) =
    aclCache.getOrElse(path, DirectACLAccess.getItem(path).memoize)
