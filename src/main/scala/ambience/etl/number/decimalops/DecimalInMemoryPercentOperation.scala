/*
 * Computes each record's share of its group's total for a numeric field. The whole input stream is
 * buffered into a list, grouped by the value at info.group, and summed per group. Each record is
 * then divided by its group's total and the ratio is written to info.output as Decimal128. A group
 * of 2, 3 and 5 gives 0.2, 0.3 and 0.5, a fraction not multiplied by 100.
 */
package ambience.etl.number.decimalops

import java.math.BigDecimal

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.ETLRecord
import ambience.etl.number.RetainOperation.Info
import monix.reactive.Observable
import org.bson.{BsonDouble, BsonInt32, BsonInt64, BsonValue}
import org.mongodb.scala.bson.BsonDecimal128

object DecimalInMemoryPercentOperation {
  val zero = new BigDecimal(0)
  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    Observable
      .fromTask(from.toListL)
      .flatMap(all => {
        // Records missing the group field share the key None, so they form one group together.
        val grouped = all.groupBy(doc => BsonETL.get(doc, info.group))
        val totals: Map[Option[BsonValue], BigDecimal] =
          grouped.map(pair => computeTotal(info)(pair))
        // Output keeps the input order because it maps over the buffered list, not over the
        // groups.
        Observable.fromIterable(all.map(computePercent(info, totals)))
      })

  def computePercent(info: Info, totals: Map[Option[BsonValue], BigDecimal])(
    doc: ETLRecord
  ): ETLRecord =
    totals
      .get(BsonETL.get(doc, info.group))
      .map(total => {
        // A zero total writes 0, avoiding an ArithmeticException from divide.
        if (total.signum != 0) {
          val actual: BigDecimal =
            // A record with no value counts as 0, so its ratio is 0.
            BsonETL.get(doc, info.field).map(getValue).getOrElse(zero)
          val ratio = actual.divide(total, DecimalOperation.DecimalMathContext)
          BsonETL.put(
            doc,
            info.output,
            BsonDecimal128(ratio)
          )
        } else {
          BsonETL.put(doc, info.output, BsonDecimal128(zero))
        }
      })
      .getOrElse(doc)

  def computeTotal(
    info: Info
  )(pair: (Option[BsonValue], List[ETLRecord])): (Option[BsonValue], BigDecimal) =
    // Compute the total of the group.
    (
      pair._1, // The current group.
      sumValues(pair._2.flatMap(doc => BsonETL.get(doc, info.field)))
    )

  def sumValues(values: List[BsonValue]): BigDecimal =
    values.map(getValue).foldLeft(zero)(_.add(_))

  def getValue(bv: BsonValue): BigDecimal =
    bv match {
      case i: BsonInt32 => i.decimal128Value().bigDecimalValue()
      case l: BsonInt64 => l.decimal128Value().bigDecimalValue()
      // new BigDecimal(double) keeps the exact binary value, so 0.1 gives a long expansion rather
      // than 0.1.
      case d: BsonDouble => new BigDecimal(d.doubleValue())
      case d: BsonDecimal128 => d.decimal128Value().bigDecimalValue()
      // Non-numeric types count as 0 in both sums and ratios.
      case _ => zero
    }
}
