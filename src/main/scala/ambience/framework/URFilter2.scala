/*
 * Builds a MongoDB filter for the documents a user may see; the Task and deprecated entry points
 * all end in the (uid, rids) overload.
 */
package ambience
package framework

import module.UserDB.*

import com.alvator.coredata.AggregationBuilder
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.BsonDocument

object URFilter2:

  @deprecated(since = "8.1.0")
  def getAccessFilter(user: User): Task[BsonDocument] = accessFilterT(user)

  /**
   * Task.now computes the filter immediately, at call time.
   */
  def accessFilterT(user: User): Task[BsonDocument] = Task.now(accessFilter(user))

  /**
   * Only enabled roles grant access.
   */
  def accessFilter(user: User): BsonDocument = getAccessFilter(
    user.id,
    user.roles.filter(_.enabled).map(_.id),
  )

  // Matches documents owned by the user or shared with one of the given roles
  def getAccessFilter(uid: String, rids: Set[String]): BsonDocument =
    val json = Json.fromFields(List(
      "$or" -> Json.fromValues(List(
        AggregationBuilder.eq("owner", Json.fromString(uid)),
        AggregationBuilder.in("access.roles", rids.map(Json.fromString).toSeq*),
      )),
    ))
    // Renders the circe JSON compactly and parses that text into a BsonDocument.
    BsonDocument(json.noSpaces)

end URFilter2
