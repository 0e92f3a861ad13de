package ambience
package agg

import com.alvator.codex.CodexAggregation._

import io.circe._

object AddFieldsBuilder {
  
  /**
   * Returns None only when json is not an object.
   */
  def apply(json: Json): Option[AddFields] =
    for  { 
      obj <- json.asObject
    } yield AddFields(obj.toList.flatMap(toAddDefinition))
  
  /**
   * Non-string values yield None, so apply silently drops those entries.
   */
  def toAddDefinition(pair: (String, Json)): Option[AddDefinition] =
    for {
      value <- pair._2.asString
    } yield {
      // a "$" prefix refers to a field, anything else is a constant value
      val ref =
        if (value.startsWith("$")) Field(value.stripPrefix("$"))
        else Constant(pair._2)
      AddDefinition(pair._1, ref)
    }
}
