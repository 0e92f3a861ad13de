/*
 * Holds reusable codex filters and updates for soft deletion and enabled flags: NotDeleted matches
 * records without a deleted field, Delete sets that field and Undelete unsets it.
 */
package ambience.module

import com.alvator.codex.CodexUpdate
import com.alvator.codex.CodexFilter._
import com.alvator.codex.CodexUpdate._
import org.mongodb.scala.bson.{BsonBoolean, BsonString}

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME
import ambience.module.UserDB.User

object CodexHelper {

  // Codex Filters .....................................................................................................

  val BsonFalse: BsonBoolean = BsonBoolean(false)
  val BsonTrue : BsonBoolean = BsonBoolean(true)

  val IsEnabled: Eq  = Eq ("enabled", BsonTrue)
  val NotDeleted: Not = Not(Exists ("deleted"))

  // Codex Updates .....................................................................................................

  val Undelete: Unset = Unset("deleted")

  // ...................................................................................................................

  def Delete(by: User): CodexUpdate =
    // Stamps local time in ISO form plus a space and the user's name; NotDeleted tests only that
    // the field exists, so any value here counts as deleted.
    Set("deleted", BsonString(ISO_LOCAL_DATE_TIME.format(LocalDateTime.now()) + " " + by.name))

}
