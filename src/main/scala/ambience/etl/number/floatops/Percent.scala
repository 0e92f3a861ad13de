/*
 * Float percent step that turns a value into its share of a sum. Under Ambience the inherited
 * MongoDB-based run is used, with an overflow check before stored percentages are updated.
 * Otherwise the in-memory double variant runs.
 */
package ambience.etl.number.floatops

import ambience.etl.Builder.Context
import ambience.etl.{ETLRecord, ETLStepType}
import ambience.etl.number.RetainOperation.Info
import ambience.etl.number.floatops.FloatOperation.FloatMathContext
import ambience.etl.number.{PercentOperation, RetainOperation}
import ambience.module.ModuleControl
import com.alvator.arch.Elixir
import com.alvator.mongodb.RichMongoCollection
import com.mongodb.MongoException
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonDouble, BsonValue}

object Percent extends PercentOperation with Float {
  val zero: BigDecimal = BigDecimal(0)

  override val stepType: ETLStepType = ETLStepType("number.float.Percent")

  // Outside Ambience the percentage is computed in memory instead of through MongoDB
  override def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    if (Elixir.get[ModuleControl].isAmbience)
      super.run(cxt)(info)(from)
    else
      DoubleInMemoryPercentOperation.run(cxt)(info)(from)

  // A zero sum leaves the value unchanged
  def calculatePercentage(sum: BsonValue, value: BsonValue): BsonValue = {
    // Null values and non-numeric inputs come back unchanged.
    if (value.isNull)
      value
    else if (sum.isNumber && value.isNumber) {
      // Both inputs pass through double, so every BSON number type takes one path, but any
      // precision beyond a double is lost.
      val s = BigDecimal.valueOf(sum.asNumber().doubleValue()).bigDecimal
      val v = BigDecimal.valueOf(value.asNumber().doubleValue()).bigDecimal

      if ((s: BigDecimal).compareTo(zero) == 0)
        value
      else
        // The result is a fraction, not scaled by 100: a sum of 4 and a value of 1 give 0.25.
        BsonDouble(v.divide(s, FloatMathContext).doubleValue())
    }
    else
      value
  }

  override def updatePercentValue(
    info:    Info,
    col:     RichMongoCollection,
    aggName: String,
  ): Observable[Unit] =
    // If an overflow is found for this aggregate, the stream fails with the MongoDB overflow text
    // instead of writing percentages.
    infinityCheck(aggName).flatMap(failed =>
      if (failed)
        Observable.raiseError(new MongoException(RetainOperation.mongoDBOverflowIndicatorText))
      else
        super.updatePercentValue(info, col, aggName))
}
