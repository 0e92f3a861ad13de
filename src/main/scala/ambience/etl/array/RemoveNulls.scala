/*
 * Array ETL step that drops BSON null elements and returns the remaining values as a new array.
 */
package ambience.etl.array

import ambience.etl.ETLStepType
import com.alvator.arch.LoggingHelper2
import org.mongodb.scala.bson.BsonArray
import scala.jdk.CollectionConverters._

object RemoveNulls extends ArrayStepBase with LoggingHelper2 {
  override val stepType = ETLStepType("array.RemoveNulls")

  override def transform(ba: BsonArray): Option[BsonArray] = {
    // Original order is kept; an empty or all-null input still yields Some of an empty array.
    val values = ba.getValues.asScala.toList.filterNot(b => b.isNull)
    Some(BsonArray.fromIterable(values))
  }
}
