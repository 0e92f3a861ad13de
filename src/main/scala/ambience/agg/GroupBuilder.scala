/*
 * Turns a JSON object whose fields describe group keys and $-prefixed aggregate operators into a
 * Group of key retrievals and operation definitions. buildGroup sends the "_id" field to
 * buildGroupKeys and every other field to buildGroupOp, then concatenates the partial Groups with
 * merge. Field names pass through safeFieldName and then quote. Entries that fail to parse are
 * dropped rather than failing the whole build.
 */
package ambience.agg

import com.alvator.arch.LoggingHelper2
import com.alvator.codex.CodexAggregation._
import io.circe._

object GroupBuilder extends LoggingHelper2 {
  type JsonMap = Map[String, Json]

  def merge(g1: Group, g2: Group): Group =
    // Keeps order: g1's keys and values come first, so the left fold preserves field order.
    Group(g1.keys ::: g2.keys, g1.values ::: g2.values)

  def buildGroup(json: Json): Option[Group] =
    json.as[JsonMap] match {
      case Right(contents) =>
        val items = contents.toList.flatMap(buildGroupItem)
        // Unparsable fields are dropped by flatMap; an empty object yields Group(Nil, Nil), and
        // None comes only when the input is not an object.
        Some(items.foldLeft(Group(Nil, Nil))(merge))

      case Left(err) => None
    }

  def buildGroupItem(pair: (String, Json)): Option[Group] = {
    val ret = pair._1 match {
      case "_id" => buildGroupKeys(pair._2)

      case _ => buildGroupOp(pair._1, pair._2)
    }

    log.info(s"buildGroupItem($pair) returns $ret")

    ret
  }

  def buildGroupKeys(json: Json): Option[Group] = {
    val ret: Option[Group] = {
      if (json.isNull)
        // A null or empty-string _id groups under the literal NULL, aliased as the quoted "_id".
        Some(Group(List(Retrieve("NULL", Some(fieldName("_id"))) ), Nil))
      else json.as[String] match {
        case Right(value) =>
          if (value == "") Some(Group(List(Retrieve("NULL", Some(fieldName("_id"))) ), Nil))
          else Some(Group(List(Retrieve(fieldName(value), Some(fieldName("_id"))) ), Nil))

        case Left(err1) =>
          json.as[JsonMap] match {
            // Object form: each entry maps an alias to a field; entries that are neither strings
            // nor null are dropped.
            case Right(values) => Some(Group(values.toList.flatMap(buildGroupKey), Nil))

            case Left(err2) => None
          }
      }
    }

    log.info(s"buildGroupKeys(${json.noSpaces}) = $ret")

    ret
  }

  def buildGroupKey(pair: (String, Json)): Option[Retrieve] = {
    val ret = {
      pair._2.asString
        .map { v => Retrieve(fieldName(v), Some(fieldName(pair._1))) }
        .orElse {
          if (pair._2.isNull) Some(Retrieve("NULL", Some(fieldName(pair._1))))
          else None
        }
    }

    log.info(s"buildGroupKey($pair) = $ret")

    ret
  }

  def buildGroupOp(name: String, json: Json): Option[Group] =
    json.as[JsonMap] match {
      case Right(opvalue) =>
        {
          // Only the first operator entry is read; any others are ignored.
          opvalue.headOption.flatMap {
            case ("$avg", value) => getField(value).map(Operation.Average)

            case ("$max", value) => getField(value).map(Operation.Max)

            case ("$min", value) => getField(value).map(Operation.Min)

            case ("$sum", value) =>
              // {"$sum": 1} means Count; a string names the summed field, and any other value
              // gives None.
              if (value == Json.fromInt(1)) Some(Operation.Count)
              else getField(value).map(Operation.Sum)

            case _ => None
          }
        }
        .map { OpDefinition(name, _) }
        .map { od => Group(Nil, List(od)) }

      case Left(err) => None
    }

  /**
   * Example: "$price" becomes price, then "\"price\"".
   */
  def fieldName(s: String): String = quote(safeFieldName(s))

  def getField(json: Json): Option[String] =
    json.as[String].toOption

  def quote(s: String): String = {
    if (s.startsWith("\"") && s.endsWith("\"")) s
    else {
      if (s.startsWith("'") && s.endsWith("'")) s
      else "\"" + s + "\""
    }
  }
  def safeFieldName(s: String): String = s match {
    // 'All' is already single-quoted, so quote returns it unchanged.
    case "All" => "'All'"

    case _ => s.stripPrefix("$").replace("'", "").replace("\"", "")
  }

  def main(args: Array[String]): Unit = {
    val json = Json.obj(
      "_id" -> Json.Null,
      "_id_count" -> Json.obj("$sum" -> Json.fromInt(1))
    )
    println(buildGroup(json))
  }
}
