/*
 * Adds up a BSON array's numeric elements as doubles and returns the total as a BsonDouble.
 */
package ambience.etl.array.reduce

import ambience.etl.ETLStepType
import com.alvator.arch.LoggingHelper2
import org.bson.{BsonArray, BsonValue}
import org.mongodb.scala.bson.BsonDouble

object Sum extends ArrayReduceStepBase with LoggingHelper2 {

  override val stepType: ETLStepType = ETLStepType("array.reduce.Sum")
  
  override def transform(ba: BsonArray): Option[BsonValue] = {

    val values = toList(ba)
    val doubleValues = values flatMap Util.readDouble
    // An empty array gives None rather than 0, as does any element that Util.readDouble cannot
    // read.
    if (doubleValues.isEmpty || values.size != doubleValues.size) {
      None
    } else {
      Some(BsonDouble(doubleValues.sum))
    }

  }

}
