package ambience.etl
package filter

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelItem.*
import io.circe.generic.semiauto.deriveCodec
import org.bson.BsonBoolean

/** Keeps the records whose field holds the boolean value; the others (and those without it) are dropped. */
object BooleanFilter extends InfoStep[BooleanFilter.Info](BooleanFilter.Info())(deriveCodec):
  case class Info(field: String = "", value: Boolean = true)
  val stepType: ETLStepType = ETLStepType("filter.BooleanFilter")
  def items(i: Info) = List(text("field", "Field", i.field), checkbox("value", "Value", i.value))
  def flow(cxt: Builder.Context, i: Info): BsonFlow = _.filter(doc => BsonETL.get(doc, i.field).contains(BsonBoolean(i.value)))

/** Keeps the records that hold every mandatory field with a value other than null. */
object MandatoryFilter extends InfoStep[MandatoryFilter.Info](MandatoryFilter.Info())(deriveCodec):
  case class Info(fields: List[String] = Nil)
  val stepType: ETLStepType = ETLStepType("filter.MandatoryFilter")
  def items(i: Info) = List(textList("fields", "Mandatory Fields", i.fields))
  def flow(cxt: Builder.Context, i: Info): BsonFlow = _.filter(doc => i.fields.forall(BsonETL.get(doc, _).exists(!_.isNull)))
