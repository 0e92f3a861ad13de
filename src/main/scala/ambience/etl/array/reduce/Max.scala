/*
 * Reduces a BSON array to its largest element as a double, yielding None unless every element
 * reads as a number.
 */
package ambience.etl.array.reduce

import ambience.etl.ETLStepType
import com.alvator.arch.LoggingHelper2
import org.bson.{BsonArray, BsonValue}
import org.mongodb.scala.bson._

object Max extends ArrayReduceStepBase with LoggingHelper2 {

  import Util._

  override val stepType = ETLStepType("array.reduce.Max")

  override def transform(ba: BsonArray): Option[BsonValue] = {
    // Total ordering ranks NaN above positive infinity, so max returns NaN whenever any element
    // reads as NaN.
    implicit val order: Ordering.Double.TotalOrdering.type = Ordering.Double.TotalOrdering
    val values = toList(ba)
    val doubleValues = values.flatMap(readDouble)
    // only reduce when every element could be read as a number
    if (doubleValues.isEmpty || values.size != doubleValues.size)
      None
    else
      Some(BsonDouble(doubleValues.max))
  }
}
