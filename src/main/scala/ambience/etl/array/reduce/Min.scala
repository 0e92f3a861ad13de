/*
 * Reduces a BSON array to its smallest numeric element as a BsonDouble, giving None if the array
 * is empty or not every element reads as a double.
 */
package ambience.etl.array.reduce

import ambience.etl.ETLStepType
import com.alvator.arch.LoggingHelper2
import org.bson.{BsonArray, BsonValue}
import org.mongodb.scala.bson._

object Min extends ArrayReduceStepBase with LoggingHelper2 {
  override val stepType: ETLStepType = ETLStepType("array.reduce.Min")
  
  /**
   * TotalOrdering compares like java.lang.Double.compare, so NaN ranks above every number and min
   * only returns NaN when all values are NaN.
   */
  implicit val order: Ordering[Double] = Ordering.Double.TotalOrdering
  def transform(ba: BsonArray): Option[BsonValue] = {
    val values = toList(ba)
    val doubleValues = values flatMap Util.readDouble
    if (doubleValues.isEmpty || values.size != doubleValues.size) {
      None
    } else {
      Some(BsonDouble(doubleValues.min))
    }    
  }
}
