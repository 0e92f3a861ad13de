/*
 * Exposes a circe Json document to the logic engine by looking up named fields and converting them
 * into engine values.
 */
package ambience.logic

import ambience.json.JsonETL
import ambience.logic.LogicEngine._
import io.circe.{ Json, JsonObject }

final case class JsonLogicWrapper(json: Json) extends LogicWrapper {

  def field(name: String): Option[Value] = JsonETL.get(json, name).flatMap(fold)

  /**
   * Objects yield None and are dropped from arrays; the number 3 becomes LongValue(3) and 3.5
   * becomes DoubleValue(3.5).
   */
  def fold(json: Json): Option[Value] =
    json.fold(
      Some(NullValue),
      b => Some(BooleanValue(b)),
      num => Some(num.toLong.map(LongValue(_)).getOrElse(DoubleValue(num.toDouble))),
      str => Some(StringValue(str)),
      arr => Some(ArrayValue(arr.flatMap(fold))),
      (_: JsonObject) => None
    )
}
