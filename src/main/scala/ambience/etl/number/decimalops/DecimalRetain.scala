/*
 * Decimal versions of the Retain steps: each Op reads every number as a BigDecimal and writes its
 * result as a Decimal128.
 */
package ambience.etl.number.decimalops

import ambience.etl.number.RetainBase
import ambience.etl.number.RetainBase.{Stats, Values}
import org.bson.BsonNumber
import org.mongodb.scala.bson.BsonDecimal128

/** Retain steps over decimal (any numeric) values; results are Decimal128. */
abstract class DecimalRetain extends RetainBase:
  def buildOp(): DecimalRetainOp

  /**
   * Both functions come from one op, so the inserter sees the values accumulate collected.
   */
  protected def newOp() = { val op = buildOp(); (op.accumulate, op.inserter) }

object DecimalRetain:
  abstract class Op(result: List[BigDecimal] => Option[BigDecimal])
    extends Values((n: BsonNumber) => Some(RetainBase.decimal(n)), result, d => BsonDecimal128(d.bigDecimal)) with DecimalRetainOp

  /**
   * Example: values 1, 2.5 and a Decimal128 10 give Sum 13.5, written as a Decimal128.
   */
  class Avg extends Op(Stats.avg)
  class Max extends Op(Stats.max)
  class Median extends Op(Stats.median)
  class Min extends Op(Stats.min)
  class Product extends Op(Stats.product)
  class PopulationStdDev extends Op(Stats.populationStdDev)
  class SampleStdDev extends Op(Stats.sampleStdDev)
  class Sum extends Op(Stats.sum)
  class PopulationVariance extends Op(Stats.populationVariance)
  class SampleVariance extends Op(Stats.sampleVariance)
