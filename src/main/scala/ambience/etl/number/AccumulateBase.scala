package ambience.etl.number

import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.serverui.PanelItem.text
import io.circe.generic.semiauto.deriveCodec
import org.bson.{BsonNumber, BsonValue}

/**
 * Base of the Accumulate steps of each number kind: a running total, each record getting the sum of the field over
 * the records so far, into output (the field). Records whose field is not a number of the kind (read gives nothing)
 * pass unchanged and add nothing. A total beyond the kind's range fails the stream, as the Retain steps do.
 */
abstract class AccumulateBase(id: String, read: BsonNumber => Option[BigDecimal], toBson: BigDecimal => BsonValue)
  extends InfoStep[AccumulateBase.Info](AccumulateBase.Info())(deriveCodec):
  val stepType: ETLStepType = ETLStepType(id)

  def items(i: AccumulateBase.Info) = List(text("field", "Field", i.field), text("output", "Output", i.output))

  def flow(cxt: Builder.Context, i: AccumulateBase.Info): BsonFlow = _.mapAccumulate(BigDecimal(0)) { (total, doc) =>
    BsonETL.get(doc, i.field).collect { case n: BsonNumber => n }.flatMap(read) match
      case Some(v) => (total + v, BsonETL.put(doc, InfoStep.out(i.field, i.output), toBson(total + v)))
      case None    => (total, doc)
  }

object AccumulateBase:
  case class Info(field: String = "", output: String = "")
