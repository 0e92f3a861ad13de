/*
 * Reduces a BSON array to the standard deviation of its numeric elements, computed by
 * Util.standardDeviation and wrapped as a BsonDouble.
 */
package ambience.etl.array.reduce

import ambience.etl.ETLStepType
import com.alvator.arch.LoggingHelper2
import org.bson.{BsonValue, BsonArray}
import org.mongodb.scala.bson.BsonDouble

object StandardDeviation extends ArrayReduceStepBase with LoggingHelper2 {
  override val stepType: ETLStepType = ETLStepType("array.reduce.StandardDeviation")

  override def transform(ba: BsonArray): Option[BsonValue] = {

    val values = toList(ba)
    val doubleValues = values flatMap Util.readDouble
    // None when the array is empty or the read list is shorter than the array, so one unreadable
    // element voids the whole result.
    if (doubleValues.isEmpty || values.size != doubleValues.size) {
      None
    } else {
      Some(BsonDouble(Util.standardDeviation(doubleValues)))
    }

  }

}
