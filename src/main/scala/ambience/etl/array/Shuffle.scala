/*
 * Array ETL step that returns the input array's elements in random order as a new array.
 */
package ambience.etl.array

import ambience.etl.ETLStepType
import com.alvator.arch.LoggingHelper2
import org.mongodb.scala.bson.BsonArray
import scala.jdk.CollectionConverters._
import scala.util.Random

object Shuffle extends ArrayStepBase with LoggingHelper2 {
  override val stepType = ETLStepType("array.Shuffle")

  override def transform(ba: BsonArray): Option[BsonArray] = {
    // Shuffles a copied list, so the input array is left unchanged and the order may differ on
    // each call.
    val values = Random.shuffle(ba.getValues.asScala.toList)
    Some(BsonArray.fromIterable(values))
  }
}
