/*
 * Reduces a BSON array to the arithmetic mean of its elements as a double, or to nothing unless
 * every element reads as a number.
 */
package ambience.etl.array.reduce

import ambience.etl.ETLStepType
import com.alvator.arch.LoggingHelper2
import org.bson.{BsonArray, BsonValue}
import org.mongodb.scala.bson._

object Average extends ArrayReduceStepBase with LoggingHelper2 {

  import Util._

  override val stepType = ETLStepType("array.reduce.Average")

  override def transform(ba: BsonArray): Option[BsonValue] = {
    val values = toList(ba)
    val doubleValues = values.flatMap(readDouble)
    // only reduce when every element could be read as a number
    if (doubleValues.isEmpty || values.size != doubleValues.size)
      None
    else
      Some(BsonDouble(mean(doubleValues)))
  }
}
