/*
 * Float versions of the Retain steps: each Op skips Decimal128 values, reads doubles, longs and
 * integers as BigDecimal and writes its result as a double.
 */
package ambience.etl.number.floatops

import ambience.etl.number.RetainBase
import ambience.etl.number.RetainBase.{Stats, Values}
import org.bson.BsonNumber
import org.mongodb.scala.bson.BsonDouble

/** Retain steps over float values (double, long or integer; Decimal128 values are left out); results are doubles. */
abstract class FloatRetain extends RetainBase:
  def buildOp(): FloatRetainOp

  /**
   * Both functions come from one op, so the inserter sees the values accumulate collected.
   */
  protected def newOp() = { val op = buildOp(); (op.accumulate, op.inserter) }

object FloatRetain:
  abstract class Op(result: List[BigDecimal] => Option[BigDecimal])
    extends Values((n: BsonNumber) => Option.unless(n.isDecimal128)(RetainBase.decimal(n)), result, d => BsonDouble(d.toDouble))
    with FloatRetainOp

  /**
   * Example: 1, 2.5 and a Decimal128 10 give Avg 1.75, since the Decimal128 is left out.
   */
  case class Avg() extends Op(Stats.avg)
  case class Max() extends Op(Stats.max)
  case class Median() extends Op(Stats.median)
  case class Min() extends Op(Stats.min)
  case class Product() extends Op(Stats.product)
  case class PopulationStdDev() extends Op(Stats.populationStdDev)
  case class SampleStdDev() extends Op(Stats.sampleStdDev)
  case class Sum() extends Op(Stats.sum)
  case class PopulationVariance() extends Op(Stats.populationVariance)
  case class SampleVariance() extends Op(Stats.sampleVariance)
