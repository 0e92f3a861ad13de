package ambience.etl.array

import ambience.etl.ETLStepType
import com.alvator.arch.LoggingHelper2
import org.mongodb.scala.bson.BsonArray

object SortAsc extends ArrayStepBase with LoggingHelper2 {
  override val stepType = ETLStepType("array.SortAsc")

  val comparator = new BsonComparator(true)

  // sorts the given array in place and returns it
  override def transform(ba: BsonArray): Option[BsonArray] = {
    ba.sort(comparator)
    // The caller's array is mutated, unlike RemoveNulls and Shuffle, which return new arrays.
    Some(ba)
  }
}
