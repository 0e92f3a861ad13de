/*
 * Folds the numbers of one grouped record stream into their largest value. initResult starts an
 * empty result for the group's key, updateResult runs once per number, and resultToBsonNumber
 * emits the final maximum.
 */
package ambience.etl.number.floatops

import ambience.etl.ETLRecord
import ambience.etl.ETLStepType
import ambience.etl.number.FieldValue
import ambience.etl.number.MergeOperation
import monix.reactive.observables.GroupedObservable
import org.mongodb.scala.bson.BsonNumber
import org.mongodb.scala.bson.BsonDouble

case class MaxMergeResult(key: ETLRecord, max: Option[Double] = None) extends MergeOperation.MergeResult

object MaxMerge extends MergeOperation[MaxMergeResult] with FloatMerge[MaxMergeResult]  {

  val stepType = ETLStepType("number.float.MaxMerge")

  def updateResult(n: FieldValue.Number, result: MaxMergeResult): MaxMergeResult = {
    test(n.value)
    val MaxMergeResult(key, max) = result
    // The first number seeds the maximum, and after that only a larger value replaces it; for
    // example, Some(3.0) followed by 5 gives Some(5.0).
    val updatedMax = max match {
      case None => Some(n.value.doubleValue)
      case Some(currMax) => {
        if (currMax > n.value.doubleValue) {
          Some(currMax)  
        } else {
          Some(n.value.doubleValue)
        }
      }
    }
    MaxMergeResult(key, updatedMax)
  }

  def initResult(go: GroupedObservable[ETLRecord, ETLRecord]): MaxMergeResult = {
    MaxMergeResult(go.key)
  }

  def resultToBsonNumber(result: MaxMergeResult): Option[BsonNumber] = {
    // This stays None when the group fed no numbers, so no BSON value is produced.
    result.max.map(BsonDouble(_))
  }
}
