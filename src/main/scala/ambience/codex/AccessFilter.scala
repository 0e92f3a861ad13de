package ambience
package codex

import com.alvator.codex._
import org.bson.BsonValue
import org.mongodb.scala.bson.BsonString

import module.UserDB

object AccessFilter {

    def forUser(user: UserDB.User): CodexFilter = {
        // Disabled roles are dropped, so they grant no access.
        getAccessFilter(user.id, user.roles.filter(_.enabled).map(_.id))
    }

    // Matches documents owned by the user, or whose access list names the user or one of the given roles.
    def getAccessFilter(uid: String, rids: Set[String]): CodexFilter = {

        import framework.Access.{UserPrefix, RolePrefix}

        import CodexFilter._

        val owner = Eq("owner", BsonString(uid))
        // With user "u1" and roles {"r1"}, this gives {RolePrefix+"r1", UserPrefix+"u1"}. An empty
        // role set leaves only the user entry.
        val choices = rids.map(RolePrefix + _) + (UserPrefix + uid)
        val roles = In("access.list", choices.map[BsonValue](BsonString(_)))
        Or(owner, roles)
    }
}
