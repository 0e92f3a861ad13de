package ambience.etl.array.reduce

import ambience.etl.ETLStepType
import com.alvator.arch.LoggingHelper2
import org.mongodb.scala.bson.{BsonArray, BsonString, BsonValue}

object Concat extends ArrayReduceStepBase with LoggingHelper2 {

  override val stepType: ETLStepType = ETLStepType("array.reduce.Concat")

  /** The string items joined end to end; an array holding any other value gives nothing (the record passes). */
  override def transform(ba: BsonArray): Option[BsonValue] = {
    val values = toList(ba)
    val strings = values.collect { case s: BsonString => s.getValue }
    if (strings.size != values.size) None else Some(BsonString(strings.mkString))
  }
}
