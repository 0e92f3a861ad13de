package ambience.rmlengine

import com.alvator.coredata.Data
import org.bson.{BsonDocument, BsonType}

import scala.collection.mutable
import scala.jdk.CollectionConverters._

/**
 * The schema of a set of documents: their fields in first-seen order (sub-document fields as "a.b" down to
 * `depth` levels), each with the type of its values; a field whose values differ in type is a string field.
 */
class DatasetFieldAnalysis(depth: Int) {
  private val types = mutable.LinkedHashMap.empty[String, Data.Type]

  def add(doc: BsonDocument): Unit = add("", doc, depth)

  private def add(prefix: String, doc: BsonDocument, levels: Int): Unit =
    doc.entrySet.asScala.foreach { e =>
      val name = prefix + e.getKey
      e.getValue match {
        case sub: BsonDocument if levels > 0 => add(name + ".", sub, levels - 1)
        case v if v.getBsonType == BsonType.NULL || v.getBsonType == BsonType.UNDEFINED =>
          if (!types.contains(name)) types(name) = Data.Unknown
        case v =>
          val t = Data.fromBsonName(v.getBsonType.name)
          types(name) = types.get(name) match {
            case None | Some(Data.Unknown) => t
            case Some(old) if old == t     => t
            case _                         => Data.StringType
          }
      }
    }

  def results: Data.Schema =
    Data.Schema(types.toList.map { case (n, t) => Data.Field(n, t, Data.EmptyFieldProperties) })
}
