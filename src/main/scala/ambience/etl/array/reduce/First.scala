/*
 * Reduces a BSON array to its first element, unchanged.
 */
package ambience.etl.array.reduce

import ambience.etl.ETLStepType
import com.alvator.arch.LoggingHelper2
import org.bson.{BsonArray, BsonValue}

object First extends ArrayReduceStepBase with LoggingHelper2 {

  override val stepType = ETLStepType("array.reduce.First")

  /**
   * An empty array yields None rather than failing.
   */
  override def transform(ba: BsonArray): Option[BsonValue] = toList(ba).headOption
}
