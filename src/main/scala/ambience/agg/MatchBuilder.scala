/*
 * Turns a JSON query written with $-prefixed operator keys into a Filter tree. buildFilter decodes
 * an object, getMatchMode chooses between an $and list, an $or list or per-field operators, and
 * the function recurses into nested lists. Field entries go through buildFilterItem, and $regex
 * strings are reduced by deconstructRegEx. Input that fails to decode yields None, so unusable
 * parts are dropped without an error.
 */
package ambience.agg

import com.alvator.codex.CodexAggregation.Filter.{None => _, _}
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.CodexAggregation.Filter
import io.circe._

object MatchBuilder extends LoggingHelper2 {

  /**
   * A non-object input gives None. Zero built filters give None, one is returned unwrapped, and
   * more are wrapped. For example, {"a":{"$eq":1},"b":{"$gt":2}} becomes And(List(Eq("a",1),
   * Gt("b",2))).
   */
  def buildFilter(json: Json): Option[Filter] =
    json.as[Map[String, Json]] match {
      case Right(contents) =>
        getMatchMode(contents) match {
          case AndMode(contents2) =>
            contents2.flatMap(buildFilter) match {
              case Nil => None
              case List(head) => Some(head)
              case many => Some(And(many))
            }
          case OrMode(contents2) =>
            contents2.toList.flatMap(buildFilter) match {
              case Nil => None
              case List(head) => Some(head)
              case many => Some(Or(many))
            }
          // Each top-level key is a field name, and its entries are implicitly ANDed.
          case OpMode =>
            contents.toList.flatMap(buildFilterItem) match {
              case Nil => None
              case List(head) => Some(head)
              case many => Some(And(many))
            }
        }
      case Left(_) => None
    }

  sealed trait MatchMode
  final case class AndMode(contents: List[Json]) extends MatchMode
  final case class OrMode(contents: List[Json]) extends MatchMode
  case object OpMode extends MatchMode

  /**
   * $and is checked before $or, and other keys beside the chosen one are ignored. A non-array
   * value falls through to the next mode.
   */
  def getMatchMode(map: Map[String, Json]): MatchMode =
    map.get("$and").flatMap(_.as[List[Json]].toOption) match {
      case Some(contents) => AndMode(contents)
      case None =>
        map.get("$or").flatMap(_.as[List[Json]].toOption) match {
          case Some(contents) => OrMode(contents)
          case None => OpMode
        }
    }

  def buildFilterItem(pair: (String, Json)): Option[Filter] =
    pair._2.as[Map[String, Json]] match {
      case Right(opvalue) =>
        // When $regex is present it takes precedence over any other operator on the same field.
        if (opvalue.contains("$regex")) buildRegexFilterItem(pair._1, opvalue)
        else
          // Only the first entry of the operator object is read.
          opvalue.headOption.flatMap(pair2 =>
            pair2._1 match {
              case "$eq" => Some(Eq(pair._1, pair2._2))
              case "$gt" => Some(Gt(pair._1, pair2._2))
              case "$in" =>
                pair2._2.asArray match {
                  case Some(codes) => Some(In(pair._1, codes.toSet))
                  case None => None
                }
              case "$lt" => Some(Lt(pair._1, pair2._2))
              case "$ne" => Some(Ne(pair._1, pair2._2))
              // Nested $or and $and ignore the field name and build each element as a full query.
              case "$or" =>
                pair2._2.asArray match {
                  case Some(codes) => Some(Or(codes.flatMap(buildFilter)))
                  case None => None
                }
              case "$and" =>
                pair2._2.asArray match {
                  case Some(codes) => Some(And(codes.flatMap(buildFilter)))
                  case None => None
                }
              case "$gte" => Some(Gte(pair._1, pair2._2))
              case "$lte" => Some(Lte(pair._1, pair2._2))
              case "$nin" =>
                pair2._2.asArray match {
                  case Some(codes) => Some(Nin(pair._1, codes.toSet))
                  case None => None
                }
              // $exists true becomes Ne(field, null) and false becomes Eq(field, null). A
              // non-boolean value gives None.
              case "$exists" =>
                pair2._2.asBoolean match {
                  case Some(true) => Some(Ne(pair._1, Json.Null))
                  case Some(false) => Some(Eq(pair._1, Json.Null))
                  case None => None
                }
              // An unknown operator yields None, so that field drops out of the result.
              case _ => None
            })
      case Left(_) => None
    }

  /**
   * A non-string $regex gives None. A missing $options becomes empty, so matching stays
   * case-sensitive.
   */
  def buildRegexFilterItem(key: String, obj: Map[String, Json]): Option[Filter] =
    obj.get("$regex").flatMap(v => v.asString).flatMap(pattern => {
      val options = obj.get("$options").flatMap(v => v.asString).getOrElse("")
      Some(deconstructRegEx(key, pattern, options))
    })

  /**
   * Only the 'i' option is read. "^abc" with "i" gives StartsWith(key,"abc",true), and "abc$"
   * gives EndsWith(key,"abc",false). "^abc$" keeps the whole pattern in Regex and drops
   * ignoreCase.
   */
  def deconstructRegEx(key: String, value: String, options: String): Filter = {
    val ignoreCase = options.contains('i')
    val anchorStart = value.startsWith("^")
    val anchorEnd = value.endsWith("$")
    (anchorStart, anchorEnd) match {
      case (true, false) => StartsWith(key, value.stripPrefix("^"), ignoreCase)
      case (false, true) => EndsWith(key, value.stripSuffix("$"), ignoreCase)
      case (false, false) => Contains(key, value, ignoreCase)
      case (true, true) => Regex(key, value)
    }
  }
}
