/*
 * Array reduce step that returns the population variance of an array's elements as a BSON double.
 */
package ambience.etl.array.reduce

import ambience.etl.ETLStepType
import com.alvator.arch.LoggingHelper2
import org.bson.BsonValue
import org.mongodb.scala.bson.{BsonArray, BsonDouble}

object Variance extends ArrayReduceStepBase with LoggingHelper2 {

  import Util._
  override val stepType: ETLStepType = ETLStepType("array.reduce.Variance")

  override def transform(ba: BsonArray): Option[BsonValue] = {
    val values       = toList(ba)
    val doubleValues = values.flatMap(Util.readDouble)
    // An empty array or any unreadable element gives None, not a variance of the readable subset.
    if (doubleValues.nonEmpty && values.size == doubleValues.size)
      Some(BsonDouble(variance(doubleValues)))
    else
      None
  }

}
