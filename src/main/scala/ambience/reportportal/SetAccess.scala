/*
 * Replaces a report's sharing list: the JSON path checks the share privilege, decodes access
 * entries, converts them to user or role access and writes them to the report. Failures return
 * Left with a message rather than failing the Task.
 */
package ambience.reportportal

import ambience.framework.Access.{RolePrefix, UserPrefix, update => accessUpdate}
import ambience.framework.{AccessList, RoleAccess, UserAccess}
import ambience.module.UserDB.User
import com.alvator.codex.CodexFilter.{And, Eq}
import io.circe.Json
import io.circe.generic.auto._
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

import Collections.{ReportPortal => cltn}

object SetAccess {

  def apply (user: User, id: String, json: Json): Task[Either[String, Unit]] = {
    if (user.privileges contains "mod-report-portal-share") {
      json.as[List[Access]] match {
        case Right(al) => apply (user, id, AccessList (al flatMap convert))
        case Left(_) => Task.now (Left ("Can't decode request"))
      }
    }
    else Task.now (Left ("User does not have mod-report-portal-share privilege"))
  }

  def apply (user: User, id: String, al: AccessList): Task[Either[String, Unit]] = {
    // Matching on owner as well as id means only the owner can change access; anyone else gets
    // "Report not found".
    val filter = And (Eq ("_id", BsonString (id)), Eq ("owner", BsonString (user.id)))
    val update = accessUpdate (al)
    cltn flatMap (_.updateOneT (filter, update) map (reply => {
      if (reply.getMatchedCount == 1) Right (()) else Left ("Report not found")
    }))
  }

  def convert (a: Access): Option[ambience.framework.Access] = a match {
    case Access ("User", id, _) => Some (UserAccess (UserPrefix + id))
    case Access ("Role", id, _) => Some (RoleAccess (RolePrefix + id))
    // Types other than "User" or "Role" give None, so the flatMap drops them.
    case _ => None
  }
}
