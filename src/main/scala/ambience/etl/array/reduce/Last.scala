/*
 * Reduces a BSON array to its last element, unchanged.
 */
package ambience.etl.array.reduce

import ambience.etl.ETLStepType
import com.alvator.arch.LoggingHelper2
import org.bson.{BsonArray, BsonValue}

object Last extends ArrayReduceStepBase with LoggingHelper2 {

  override val stepType = ETLStepType("array.reduce.Last")

  /**
   * An empty array yields None rather than failing.
   */
  override def transform(ba: BsonArray): Option[BsonValue] = toList(ba).lastOption
}
