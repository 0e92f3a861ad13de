/*
 * Builds an id-to-name map from role and privilege documents, then renders id sets as JSON strings
 * labelled with those names.
 */
package ambience
package users

import framework._
import arch.TELM

import com.alvator.codex._
import io.circe.Json
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document

object LookupMap {
  def build(): TELM[Map[BsonObjectId, String]] = {
    val filter = CodexFilter.Exists("name")
    val options = CodexFindOptions.projections(CodexFindOptions.Retain("_id", "name"))

    // Roles come before privileges, so if an id appeared in both, toMap keeps the privilege name.
    val all = for {
      roles <- AdminCollections.rolesT
      rs <- roles.findO(filter, options).toListL
      privileges <- AdminCollections.privilegesT
      ps <- privileges.findO(filter, options).toListL
    } yield rs ++ ps

    all.map(_.flatMap(buildLookupPair)).map(pairs => Right(pairs.toMap))
  }

  /**
   * A document lacking _id or name yields None and is dropped by the flatMap in build.
   */
  def buildLookupPair(doc: Document): Option[(BsonObjectId, String)] = for {
    id <- doc.get[BsonObjectId]("_id")
    name <- doc.get[BsonString]("name").map(_.getValue)
  } yield id -> name

  /**
   * An id missing from lookup gets an empty label: its hex string followed by [].
   */
  def idsToJson(ids: Set[BsonObjectId], lookup: Map[BsonObjectId, String]): Json = Json.fromValues(ids.map { id =>
    Json.fromString(id.getValue.toHexString + "[" + lookup.getOrElse(id, "") + "]")
  })
}
