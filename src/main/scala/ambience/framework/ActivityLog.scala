/*
 * Declares how a user's activity document is recorded, with an optional per-call expiry.
 */
package ambience
package framework

import ambience.module.UserDB.User
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

trait ActivityLog {
  def add(user: User, doc: Document, expireAfter: Option[Long] = None): Task[Unit]
}
