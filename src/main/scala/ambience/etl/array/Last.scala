/*
 * Builds a new BSON array from the trailing length elements of the input, keeping their order.
 */
package ambience.etl.array

import ambience.etl.ETLStepType
import org.mongodb.scala.bson.BsonArray

import scala.jdk.CollectionConverters._

object Last extends Take {
  override val stepType: ETLStepType = ETLStepType("array.Last")

  override def transform(ba: BsonArray, length: Int): Option[BsonArray] = {
    // For example, [a,b,c] with length 2 gives [b,c], and a length of zero or less gives an empty
    // array.
    Some(BsonArray.fromIterable(ba.getValues.asScala.toList.takeRight(length)))
  }
}
