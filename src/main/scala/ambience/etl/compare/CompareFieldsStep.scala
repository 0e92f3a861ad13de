package ambience
package etl
package compare

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelItem
import cats.implicits.*
import io.circe.generic.semiauto.deriveCodec
import org.bson.BsonValue
import org.mongodb.scala.bson.BsonBoolean

/**
 * Base of the steps that compare two fields of a record (field1 against field2) and store the boolean result in
 * resultField; a record lacking either field gets false. A blank result field lets records pass unchanged.
 */
abstract class CompareFieldsStep extends InfoStep[CompareFieldsStep.Info](CompareFieldsStep.Info())(deriveCodec):
  def compare(lhs: BsonValue, rhs: BsonValue): Boolean

  def flow(cxt: Builder.Context, info: CompareFieldsStep.Info): BsonFlow = from =>
    if info.resultField.isEmpty then from
    else from.map { doc =>
      val result = (BsonETL.get(doc, info.field1), BsonETL.get(doc, info.field2)).mapN(compare).getOrElse(false)
      BsonETL.put(doc, info.resultField, BsonBoolean(result))
    }

  def items(info: CompareFieldsStep.Info) = List(
    PanelItem.text("field1", "Field 1", info.field1),
    PanelItem.text("field2", "Field 2", info.field2),
    PanelItem.text("resultField", "Result Field", info.resultField))

object CompareFieldsStep:
  case class Info(field1: String = "", field2: String = "", resultField: String = "")
