/*
 * Computes a per-group average: initResult keys an empty result by the group, updateResult adds
 * each number to a running count and sum, and resultToBsonNumber divides the sum by the count into
 * a BsonDouble.
 */
package ambience.etl.number.floatops

import ambience.etl.{ETLRecord, ETLStepType}
import ambience.etl.number.FieldValue.Number
import ambience.etl.number.MergeOperation
import ambience.etl.number.MergeOperation.MergeResult
import java.math.{BigDecimal => JavaBigDecimal}
import monix.reactive.observables.GroupedObservable
import org.mongodb.scala.bson.{BsonDouble, BsonNumber}

/**
 * sum stays None until a value arrives, so a group with no values yields no number.
 */
case class AverageMergeResult(key: ETLRecord, count: Long = 0L, sum: Option[JavaBigDecimal] = None) extends MergeResult

object AverageMerge extends MergeOperation[AverageMergeResult] with FloatMerge[AverageMergeResult] {
  override val stepType: ETLStepType = ETLStepType("number.float.AverageMerge")

  override def updateResult(n: Number, result: AverageMergeResult): AverageMergeResult = {
    test(n.value)
    val sum = result.sum match {
      case None => toBigDecimal(Number(n.value))
      // No math context is used here, so the running sum keeps full precision.
      case Some(currSum) => currSum.add(toBigDecimal(Number(n.value)))
    }
    result.copy(count = result.count + 1, sum = Some(sum))
  }

  override def initResult(go: GroupedObservable[ETLRecord, ETLRecord]): AverageMergeResult = AverageMergeResult(go.key)

  // Average is the accumulated sum divided by the number of values seen
  override def resultToBsonNumber(result: AverageMergeResult): Option[BsonNumber] =
    // For values 1, 2 and 4, the sum is 7 and the count is 3, so the result is 7/3 rounded by
    // FloatMathContext.
    result.sum.map(n => BsonDouble(testDouble(n.divide(BigDecimal(result.count).bigDecimal, FloatOperation.FloatMathContext).doubleValue)))
}
