/*
 * Adds to each record a "schema" document that maps every field name to the id of its value's data
 * type, taken from the BSON type name. The build step ignores its context and step settings and
 * always succeeds.
 */
package ambience.etl.test

import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.Builder.Context
import com.alvator.coredata.Data
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonDocument, BsonString}

object TestSchema extends Builder {

  override val stepType: ETLStepType = ETLStepType("test.Schema")

  override def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Right(run)

  def run(from: Observable[ETLRecord]): Observable[ETLRecord] =
    for {
      doc <- from
    } yield {
      val schema = extractSchema(doc)
      doc.updated("schema" -> schema)
    }

  def extractSchema(record: ETLRecord): BsonDocument = {
    // Sorting by key keeps the schema's field order stable, whatever order the record holds.
    val pairs = record.toMap.toList.sortBy(_._1).map { case (k, v) =>
      k -> BsonString(Data.fromBsonName(v.getBsonType.name).id)
    }
    BsonDocument(pairs)
  }
}
