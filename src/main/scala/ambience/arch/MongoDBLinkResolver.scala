/*
 * Finds the MongoDB document that a link string points to in a given collection. A plain string is
 * matched against _id, while a string starting with "{" is decoded as JSON holding _id and name
 * and looked up by _id, then by name if nothing matched. An optional extra filter is ANDed into
 * every query. getLink builds that JSON form from a document's fields. Non-string BSON values and
 * JSON that fails to decode give None rather than a failed Task.
 */
package ambience.arch

import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.RichMongoCollection
import monix.eval.Task
import org.mongodb.scala.bson.{BsonString, BsonValue}
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.model.Filters
import org.mongodb.scala.bson.collection.immutable.Document

object MongoDBLinkResolver extends LoggingHelper2 {
  final case class Link(value: String)
  final case class LinkJson(_id: String, name: String)

  def resolve(
    cltn: RichMongoCollection,
    bson: BsonValue,
    filter: Option[Bson] = None
  ): Task[Option[Document]] =
    if (bson.isInstanceOf[BsonString]) {
      val str = bson.asInstanceOf[BsonString].getValue
      resolveLink(cltn, Link(str), filter)
    } else {
      Task.now(None)
    }

  def resolveLink(
    cltn: RichMongoCollection,
    link: Link,
    filter: Option[Bson] = None
  ): Task[Option[Document]] =
    // JSON that fails to decode is logged and gives None; it is not tried as a plain _id.
    if (link.value startsWith "{") {
      import io.circe.generic.auto._
      io.circe.parser.decode[LinkJson](link.value) match {
        case Right(linkJson) =>
          resolveLinkJson(cltn, linkJson, filter)

        case Left(ex) =>
          log warn s"Can't resolve link $link: $ex"
          Task.now(None)
      }
    } else {
      // With filter None the and holds only the _id test, so link "abc" matches _id == "abc".
      cltn.findO(Filters.and((Filters.eq("_id", link.value) :: filter.toList): _*)).firstOptionL
    }

  def resolveLinkJson(
    cltn: RichMongoCollection,
    linkJson: LinkJson,
    filter: Option[Bson] = None
  ): Task[Option[Document]] = {
    def buildFilter(n: String, v: String): Bson =
      Filters.and((Filters.eq(n, v) :: filter.toList): _*)

    // Look up by _id first, falling back to name
    cltn.findO(buildFilter("_id", linkJson._id)).firstOptionL flatMap {
      case Some(doc) => Task.now(Some(doc))
      case None      => cltn.findO(buildFilter("name", linkJson.name)).firstOptionL
    }
  }

  def getLink(doc: Document): Link = {
    // A missing _id or name becomes "", so the link text always has both keys.
    val _id  = doc.get[BsonString]("_id").map(_.getValue).getOrElse("")
    val name = doc.get[BsonString]("name").map(_.getValue).getOrElse("")

    Link(
      io.circe
        .Json
        .obj(
          "_id"  -> io.circe.Json.fromString(_id),
          "name" -> io.circe.Json.fromString(name)
        )
        .noSpaces
    )
  }
}
