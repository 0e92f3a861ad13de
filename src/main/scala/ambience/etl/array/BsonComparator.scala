/*
 * Compares BSON values with the library ordering, swapping the arguments when sortAsc is false so
 * the order reverses.
 */
package ambience.etl.array

import java.util.Comparator

import com.alvator.bson.{Ordering => BsonOrdering}
import org.mongodb.scala.bson.BsonValue

class BsonComparator(sortAsc: Boolean) extends Comparator[BsonValue] {

  def compare(v1: BsonValue, v2: BsonValue): Int = {
    if (sortAsc)
      BsonOrdering.compare(v1, v2)
    else
      BsonOrdering.compare(v2, v1)
  }
}
