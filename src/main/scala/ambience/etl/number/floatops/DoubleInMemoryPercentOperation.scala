/*
 * Writes into each record its field's share of its group's total, as a double. The whole stream is
 * first gathered into one list, grouped by the group field's value and summed per group. Every
 * record is then emitted in its original order.
 */
package ambience.etl.number.floatops

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.number.RetainOperation.Info
import ambience.etl.ETLRecord
import monix.reactive.Observable
import org.bson.{BsonDecimal128, BsonInt32, BsonInt64}
import org.mongodb.scala.bson.{BsonDouble, BsonValue}

object DoubleInMemoryPercentOperation {
  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    Observable.fromTask(from.toListL).flatMap { all =>
      val grouped: Map[Option[BsonValue], List[ETLRecord]] =
        all.groupBy(doc => BsonETL.get(doc, info.group))
      val totals: Map[Option[BsonValue], Double] = grouped.map(computeTotal(info))
      Observable.fromIterable(all.map(doc => computePercent(info, totals)(doc)))
    }
  }

  def computePercent(info: Info, totals: Map[Option[BsonValue], Double])(doc: ETLRecord): ETLRecord =
    totals
      .get(BsonETL.get(doc, info.group))
      .map { total =>
        // A zero total writes 0.0 instead of dividing. For example, group values 2 and 6 give a
        // total of 8 and shares of 0.25 and 0.75.
        if (total != 0) {
          val actual = BsonETL.get(doc, info.field).map(getValue).getOrElse(0.0)
          BsonETL.put(doc, info.output, BsonDouble(actual / total))
        } else BsonETL.put(doc, info.output, BsonDouble(0.0))
      }
      .getOrElse(doc)

  def computeTotal(
    info: Info
  )(pair: (Option[BsonValue], List[ETLRecord])): (Option[BsonValue], Double) =
    pair._1 -> sumValues(pair._2.flatMap(doc => BsonETL.get(doc, info.field)))

  def sumValues(values: List[BsonValue]): Double = values.map(getValue).sum

  /**
   * Non-numeric values count as 0.0, both in group totals and in a record's own share.
   */
  def getValue(bv: BsonValue): Double = bv match {
    case bi: BsonInt32 => bi.doubleValue()
    case bi: BsonInt64 => bi.doubleValue()
    case bi: BsonDouble => bi.doubleValue()
    case bi: BsonDecimal128 => bi.doubleValue()
    case _ => 0.0
  }
}
