/*
 * Reduces a BSON array to the median of its numeric elements as a BsonDouble, or None when the
 * array is empty or Util.readDouble cannot read every element.
 */
package ambience.etl.array.reduce

import ambience.etl.ETLStepType
import com.alvator.arch.LoggingHelper2
import org.bson.{BsonArray, BsonValue}
import org.mongodb.scala.bson._

object Median extends ArrayReduceStepBase with LoggingHelper2 {
  override val stepType: ETLStepType = ETLStepType("array.reduce.Median")
  
  implicit val order: Ordering[Double] = Ordering.Double.TotalOrdering
  def transform(ba: BsonArray): Option[BsonValue] = {

    val values = toList(ba)
    val doubleValues = values flatMap Util.readDouble
    if (doubleValues.isEmpty || values.size != doubleValues.size) {
      None
    } else {
      Some(BsonDouble(median(doubleValues)))
    }
    
  }

  private def median(s: Seq[Double]) = {
    // Even sizes average the two middle values: [4,1,3,2] sorts to [1,2,3,4] and splits at 2,
    // giving (2+3)/2 = 2.5; odd [5,1,3] splits at 1 and returns upper.head, 3.
    val (lower, upper) = s.sorted.splitAt(s.size / 2)
    if (s.size % 2 == 0) (lower.last + upper.head) / 2.0 else upper.head
  }

}
