/*
 * Fills in display names on a stored document from the given user and role tables: the owner id
 * becomes an ownerName field, and the role ids under access.roles become a comma-joined roleNames
 * string inside the access sub-document. Ids not found in the tables are skipped.
 */
package ambience
package framework

import UserRoleInfo2.*

import com.alvator.arch.LoggingHelper2
import org.mongodb.scala.bson.BsonString

import scala.jdk.CollectionConverters.*

object URAugment2 extends LoggingHelper2:

  // Adds the owner's name and the names of the access roles to the document
  def apply(
      ugInfo: Info,
  )(doc: org.mongodb.scala.bson.collection.immutable.Document): org.mongodb.scala.bson.collection.immutable.Document =
    val doc1 = doc.get[BsonString]("owner")
      .flatMap(bs => ugInfo.users.get(UserId(bs.getValue))) match {
        case Some(ownerName) =>
          doc.updated("ownerName", BsonString(ownerName.name)) // User Name
        case None            => doc
      }

    val newAccess = doc1.get[org.bson.BsonDocument]("access")
      .map(org.mongodb.scala.bson.collection.immutable.Document(_))
      .flatMap { access =>

        access.get[org.bson.BsonArray]("roles").map { roles =>
          // Non-string entries and ids absent from ugInfo.roles are dropped, so ["r1", 5, "rX"]
          // with only r1 known keeps just r1, and the lookup on the next line then always finds a
          // name.
          val roleIds = roles.getValues.asScala.flatMap(asRoleId(ugInfo))
          val roleNames = roleIds.flatMap(r => ugInfo.roles.get(r)).map(_.name).mkString(", ")

          access.updated("roleNames", BsonString(roleNames))
        }
      }

    // None when access or its roles array is missing, so the document keeps its original access.
    newAccess match {
      case Some(a) => doc1.updated("access", a)
      case None    => doc1
    }

  def asRoleId(ugInfo: Info)(v: org.bson.BsonValue): Option[RoleId] =
    v match
      case bs: org.bson.BsonString => Some(RoleId(bs.getValue)).filter(ugInfo.roles.contains)
      case _                       => None

end URAugment2
