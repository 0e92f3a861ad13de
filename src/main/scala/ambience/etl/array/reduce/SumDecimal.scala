/*
 * Sums a BSON array's elements as decimals read by Util.readDecimal, keeping them out of doubles,
 * and returns the total as a BsonDecimal128.
 */
package ambience.etl.array.reduce

import ambience.etl.ETLStepType
import com.alvator.arch.LoggingHelper2
import org.bson.{BsonArray, BsonValue}
import org.mongodb.scala.bson.BsonDecimal128

object SumDecimal extends ArrayReduceStepBase with LoggingHelper2 {
  override val stepType: ETLStepType = ETLStepType("array.reduce.SumDecimal")
  
  override def transform(ba: BsonArray): Option[BsonValue] = {

    val values = toList(ba)
    val decimals = values flatMap Util.readDecimal
    // Empty input or any element that fails to read as a decimal gives None instead of a partial
    // sum.
    if (decimals.isEmpty || values.size != decimals.size) {
      None
    } else {
      Some(BsonDecimal128(decimals.sum))
    }

  }
}
