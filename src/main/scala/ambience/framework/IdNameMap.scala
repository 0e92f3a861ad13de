/*
 * Builds a two-way lookup between MongoDB document ids and their string name fields; documents
 * without a readable _id or string name are skipped.
 */
package ambience.framework

import org.bson.{BsonObjectId, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import IdNameMap.{Id, Name}

final case class IdNameMap(
  idToName: Map[Id, Name],
  nameToId: Map[Name, Id]
) {
  def lookupId(id: Id): Option[Name] = idToName.get(id)
  def lookupName(name: Name): Option[Id] = nameToId.get(name)  
}

object IdNameMap {
  final case class Id(value: String) extends AnyVal
  final case class Name(value: String) extends AnyVal

  def apply(docs: List[Document]): IdNameMap = {
    val idToName = docs.flatMap(extract).toMap
    // nameToId inverts idToName, so when several ids share one name only one of those ids survives
    // in the reverse map.
    IdNameMap(idToName, idToName.map(_.swap))
  }

  // The _id may be stored either as an ObjectId or as a plain string
  def extract(doc: Document): Option[(Id, Name)] = {
    val id = doc.get[BsonObjectId]("_id")
      .map(_.getValue.toHexString)
      .orElse(doc.get[BsonString]("_id")
      .map(_.getValue))
    for {
      i <- id
      n <- doc.get[BsonString]("name").map(_.getValue)
    } yield (Id(i), Name(n))
  }
}
