package ambience.etl.array

import ambience.etl.ETLStepType
import com.alvator.arch.LoggingHelper2
import org.mongodb.scala.bson._

object SortDesc extends ArrayStepBase with LoggingHelper2 {
  override val stepType: ETLStepType = ETLStepType ("array.SortDesc")
  val comparator = new BsonComparator (sortAsc = false)

  /**
   * sorts the array in place in descending order
   *
   * @param ba the source array
   * @return the sorted array
   */
  override def transform (ba: BsonArray): Option[BsonArray] = {
    ba.sort (comparator)
    // Returns the same instance sort mutated, so earlier holders of ba also see descending order.
    Some (ba)
  }
}
