/*
 * Builds a new BSON array from the leading length elements of the input, always wrapped in Some.
 */
package ambience.etl.array

import ambience.etl.ETLStepType
import org.mongodb.scala.bson.BsonArray

import scala.jdk.CollectionConverters._

object First extends Take {
  override val stepType: ETLStepType = ETLStepType("array.First")

  override def transform(ba: BsonArray, length: Int): Option[BsonArray] = {
    // A zero or negative length yields an empty array, and a length past the end keeps every
    // element.
    Some(BsonArray.fromIterable(ba.getValues.asScala.toList.take(length)))
  }
}
