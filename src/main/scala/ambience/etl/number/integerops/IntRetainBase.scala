package ambience.etl.number.integerops

import ambience.etl.number.RetainBase
import ambience.etl.number.RetainBase.{Stats, Values}
import org.bson.BsonNumber
import org.mongodb.scala.bson.BsonInt32

/** Retain steps over integer (Int32) values; a result beyond the integer range fails the stream. */
abstract class IntRetain extends RetainBase:
  def buildOp(): IntRetainOp

  protected def newOp() = { val op = buildOp(); (op.accumulate, op.inserter) }

object IntRetain:
  abstract class Op(result: List[BigDecimal] => Option[BigDecimal])
    extends Values((n: BsonNumber) => Option.when(n.isInt32)(RetainBase.decimal(n)), result, d => BsonInt32(d.toIntExact))
    with IntRetainOp

  class Max extends Op(Stats.max)
  class Min extends Op(Stats.min)
  class Product extends Op(Stats.product)
  class Sum extends Op(Stats.sum)
