/*
 * Shared BSON filters and updates for enabled checks and soft deletion. Delete sets "deleted" to
 * the current local time plus the user's name, and Undelete removes that field, which NotDeleted
 * tests for.
 */
package ambience
package module

import java.time._
import java.time.format._
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.conversions._
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Filters._
import org.mongodb.scala.model.Updates._

object AmbienceDB {

  import UserDB._

  val BsonFalse    = BsonBoolean(false)
  val BsonTrue     = BsonBoolean(true)
  val IsEnabled    = Filters.eq("enabled", BsonTrue)
  val NotDeleted   = not(exists("deleted"))

  def Delete(by: User): Bson = {
    val info = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now) + " " + by.name
    set("deleted", info)
  }

  val Undelete = unset("deleted")

}
