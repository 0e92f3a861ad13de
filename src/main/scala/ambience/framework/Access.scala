/*
 * Models access grants as strings prefixed "user:" or "role:" and parses them into typed user or
 * role entries. read takes the "access.list" array from a MongoDB document, update writes it back
 * as a CodexUpdate Set, and the circe codecs use the same full strings in JSON.
 */
package ambience.framework

import io.circe.{Decoder, DecodingFailure, Encoder, HCursor, Json}

sealed trait Access {
  def fullId: String
  def id: String
}

final case class UserAccess (val fullId: String) extends Access {
  // Construction throws unless the prefix matches, so asAccess checks the prefix before building.
  if(!fullId.startsWith(Access.UserPrefix)) throw new RuntimeException(s"Bad UserAccess: $fullId")
  /**
   * id is the text after the prefix, e.g. "user:abc" gives "abc".
   */
  lazy val id: String = fullId.substring(Access.UserPrefix.length)
}

final case class RoleAccess (val fullId: String) extends Access {
  if(!fullId.startsWith(Access.RolePrefix)) throw new RuntimeException(s"Bad RoleAccess: $fullId")
  lazy val id: String = fullId.substring(Access.RolePrefix.length)
}

final case class AccessList(list: List[Access]);

object Access {
  val UserPrefix: String = "user:"
  val RolePrefix: String = "role:"

  import com.alvator.codex.CodexUpdate
  import com.alvator.codex.CodexUpdate.Set
  import com.alvator.mongodb.BsonETL.get
  import org.bson.{BsonArray, BsonString}
  import org.mongodb.scala.Document
  import org.mongodb.scala.bson.{BsonArray => MBsonArray, BsonString => MBsonString}
  import scala.jdk.CollectionConverters.ListHasAsScala

  def read(doc: Document): AccessList = get(doc, "access.list") match {
    case Some(ba: BsonArray) =>
      // Non-string array entries are dropped here, and asAccess then drops strings with an unknown
      // prefix.
      val ids = ba.getValues.asScala.toList.collect { case bs: BsonString => bs.getValue }
      AccessList(ids.flatMap(asAccess _))
    // A missing field or a non-array value yields an empty list.
    case _ => AccessList(List())
  }

  def update(al: AccessList): CodexUpdate =
    Set("access.list", MBsonArray.fromIterable(al.list.map(a => MBsonString(a.fullId))))

  def asAccess(id: String): Option[Access] =
    if(id.startsWith(UserPrefix)) Some(UserAccess(id))
    else if(id.startsWith(RolePrefix)) Some(RoleAccess(id))
    else None

  implicit val encoder: Encoder[Access] = new Encoder[Access] {
    override def apply(a: Access): Json = Json.fromString(a.fullId)
  }

  implicit val decoder: Decoder[Access] = new Decoder[Access] {
    override def apply(c: HCursor): Decoder.Result[Access] = c.as[String] match {
      // A string with an unknown prefix fails decoding and carries the cursor history.
      case Right(value) => asAccess(value).toRight[DecodingFailure](DecodingFailure(s"Invalid access: $value", c.history))
      case Left(err) => Left(err)
    }
  }
}
