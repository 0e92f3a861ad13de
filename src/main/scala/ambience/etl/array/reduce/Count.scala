/*
 * Reduces a BSON array to its element count as a 32-bit integer, whatever the element types are.
 */
package ambience.etl.array.reduce

import ambience.etl.ETLStepType
import com.alvator.arch.LoggingHelper2
import org.bson.{BsonArray, BsonValue}
import org.mongodb.scala.bson._

object Count extends ArrayReduceStepBase with LoggingHelper2 {
  override val stepType = ETLStepType("array.reduce.Count")

  /**
   * Never None: an empty array gives 0.
   */
  override def transform(ba: BsonArray): Option[BsonValue] = Some(BsonInt32(ba.size()))
}
