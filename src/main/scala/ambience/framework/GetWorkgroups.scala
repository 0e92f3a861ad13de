/*
 * Reads the workgroups of one document, chosen by _id, that the user may access and that has a
 * name field. apply combines the three filters, fetches only the first match with just workgroups
 * retained, and passes it to buildWorkgroupsSet.
 */
package ambience
package framework

import cats.implicits._
import monix.eval.Task
import org.mongodb.scala.bson.BsonValue
import org.mongodb.scala.bson.collection.immutable.Document

import com.alvator.bson.{ BsonETL => BE }
import com.alvator.codex.{ CodexCollection => Cltn, CodexFilter => CF }
import com.alvator.codex.CodexFindOptions.{ projections, Retain }

import ambience.codex.URFilter.accessFilter

import module.UserDB.User

object GetWorkgroups {
  final case class Workgroups(values: Set[String])

  def apply(user: User, cltnT: Task[Cltn], bsonId: BsonValue): Task[Option[Workgroups]] = {

    val withUser = accessFilter(user)
    val withId = CF.Eq("_id", bsonId)
    val nameExists = CF.Exists("name")
    val filter = CF.And(withUser, withId, nameExists)
    val options = projections(Retain("workgroups"))

    for {
      cltn <- cltnT
      optDoc <- cltn.findO(filter, options).firstOptionL
      set <- buildWorkgroupsSet(optDoc)
    } yield set
  } // apply

  /**
   * No matching document gives None. If getStringList finds no workgroups list, the result is an
   * empty set. Duplicate entries collapse into one.
   */
  def buildWorkgroupsSet(optDoc: Option[Document]): Task[Option[Workgroups]] =
    Task(optDoc.map(doc =>
      BE.getStringList(doc, "workgroups") match {
        case Some(ss) => Workgroups(ss.map(s => s.getValue).toSet)
        case None => Workgroups(Set.empty)
      }))
}
