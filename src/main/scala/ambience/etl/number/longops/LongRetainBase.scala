package ambience.etl.number.longops

import ambience.etl.number.RetainBase
import ambience.etl.number.RetainBase.{Stats, Values}
import org.bson.BsonNumber
import org.mongodb.scala.bson.BsonInt64

/** Retain steps over long (or integer) values; a result beyond the long range fails the stream. */
abstract class LongRetain extends RetainBase:
  def buildOp(): LongRetainOp

  protected def newOp() = { val op = buildOp(); (op.accumulate, op.inserter) }

object LongRetain:
  abstract class Op(result: List[BigDecimal] => Option[BigDecimal])
    extends Values((n: BsonNumber) => Option.when(n.isInt32 || n.isInt64)(RetainBase.decimal(n)), result,
      d => BsonInt64(d.toLongExact))
    with LongRetainOp

  class Max extends Op(Stats.max)
  class Min extends Op(Stats.min)
  class Product extends Op(Stats.product)
  class Sum extends Op(Stats.sum)
