/*
 * Folds the numbers of one grouped record stream into a running maximum. initResult starts an
 * empty result keyed by the group key, updateResult passes each number to test and then compares
 * it with the current maximum, and resultToBsonNumber returns that maximum.
 */
package ambience
package etl
package number
package integerops

import monix.reactive.observables.GroupedObservable

import org.mongodb.scala.bson.BsonNumber

import MergeOperation.MergeResult

case class MaxMergeResult(
  key: ETLRecord,
  max: Option[BsonNumber] = None) extends MergeResult {
}

/* --------------- */
/* Max merge */
/* --------------- */

object MaxMerge extends MergeOperation[MaxMergeResult]
    with IntegerMerge[MaxMergeResult] {

  val stepType: ETLStepType = ETLStepType("number.integer.MaxMerge")

  /* --------------- */
  /* Algebra */
  /* --------------- */

  def updateResult(
    n: FieldValue.Number,
    result: MaxMergeResult): MaxMergeResult = {

    test(n.value)

    val max = result.max match {
      case None => Some(n.value)
      case Some(currMax) =>
        // Values are compared by intValue, so a current maximum of 3 and an input of 5 give 5, and
        // an equal input keeps the current maximum.
        if (currMax.intValue < n.value.intValue) Some(n.value)
        else Some(currMax)
    }
    result.copy(max = max)
  }

  def initResult(
    go: GroupedObservable[ETLRecord, ETLRecord]): MaxMergeResult =
    MaxMergeResult(key = go.key)

  def resultToBsonNumber(result: MaxMergeResult): Option[BsonNumber] =
    result.max
}
