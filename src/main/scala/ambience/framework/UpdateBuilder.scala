/*
 * Builds one update that sets lastModified to the current time and lastModifiedBy to the user's
 * name, then copies the listed fields from doc. It comes in two forms: MongoDB Bson and
 * CodexUpdate.
 */
package ambience
package framework

import ambience.module.UserDB.User
import com.alvator.codex.CodexUpdate
import com.mongodb.client.model.Updates
import org.bson.BsonValue
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.conversions.Bson

object UpdateBuilder {

  /**
   * A name that doc lacks gives None and is dropped. For example, names a and b with only a
   * present yield three updates.
   */
  def mongodb
    (names: List[String])
    (user: User, doc: Document)
  : Bson = Updates.combine((
      List(Updates.currentDate("lastModified"), Updates.set("lastModifiedBy", BsonString(user.name))) ++
      names.flatMap(name => doc.get[BsonValue](name).map(newValue => Updates.set(name, newValue)))
  ): _*)

  def codex
  (names: List[String])
  (user: User, doc: Document)
  : CodexUpdate =  CodexUpdate.Combine((
    List(CodexUpdate.CurrentTimestamp("lastModified"), CodexUpdate.Set("lastModifiedBy", BsonString(user.name))) ++
    names.flatMap(name => doc.get[BsonValue](name).map(newValue => CodexUpdate.Set(name, newValue)))
  ))

}
