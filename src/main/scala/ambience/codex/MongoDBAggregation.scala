/*
 * Translates codex aggregation steps into MongoDB aggregation pipeline stages built as circe Json.
 * The single-step apply dispatches on the step type to one handler per stage kind, and the list
 * form maps each step through it. Filters recurse through handleMatch, and nested sorts are
 * flattened by expandSort before sortField renders them. The caller-supplied lookup resolves
 * Parameter references in AddFields values and in group Push and Pull operations. Besides the
 * lookup, the only shared state is the constant vals near the end.
 */
package ambience.codex

import com.alvator.codex.CodexAggregation
import io.circe.Json
import com.alvator.codex.CodexAggregation._
import com.alvator.codex.CodexAggregation.Filter._
import com.alvator.codex.CodexAggregation.Operation._
import com.alvator.coredata.AggregationBuilder._

object MongoDBAggregation {
  /**
   * Yields one stage per step, in the same order, so the pipeline runs the steps in the order they
   * were given.
   */
  def apply (lookup: PartialFunction[String, Json]) (cas: List[Step]): List[Json] =
    cas.map(ca => apply(lookup)(ca))

  /**
   * Skip and Limit keep their Long counts, and Count names the output field that receives the
   * document tally.
   */
  def apply (lookup: PartialFunction[String, Json]) (ca: Step): Json =
    ca match {
      case d: Discard             => exclude(d.fields.toList)
      case r: Retain              => projectAs(r.fields.toList)
      case m@Match      (_)       => Json.obj("$match" -> handleMatch(m))
      case g@Group      (_, _)    => handleGroup(lookup, g)
      case a@AddFields  (_)       => handleAddFields(lookup, a)
      case Skip         (n)       => Json.obj("$skip" -> Json.fromLong(n))
      case Limit        (n)       => Json.obj("$limit" -> Json.fromLong(n))
      case CodexAggregation.Count(asName) => Json.obj("$count" -> Json.fromString(asName))
      case s: Sort                => handleSort(s)
      case c@Concat     (_, _, _) => handleConcat(c)
      case c@CastToString(_, _)   => handleCastToString(c)
    }

  def handleSort (sort: Sort): Json =
    // For example, Sorts(Ascending("a"), Descending("b", "c")) flattens and renders as {"$sort":
    // {"a": 1, "b": -1, "c": -1}}, which keeps the sort priority order.
    Json.obj("$sort" -> Json.fromFields(expandSort(sort).flatMap(sortField)))

  def sortField(s: Ascending | Descending): Seq[(String, Json)] = s match {
    case asc: Ascending   => asc.fields.map(f => (f, JS1))
    case desc: Descending => desc.fields.map(f => (f, JSNeg1))
  }

  /**
   * Recurses depth-first, so sort keys inside nested Sorts keep their left-to-right order.
   */
  def expandSort (sort: Sort): List[Ascending | Descending] = sort match {
    case s: Sorts      => s.sorts.flatMap(expandSort).toList
    case s: Ascending  => List(s)
    case s: Descending => List(s)
  }

  def handleAddFields (lookup: PartialFunction[String, Json], add: AddFields): Json = {
    // Each value becomes one output field, and its reference is resolved through resolveRef.
    val pairs = add.values.map(value => value.name -> resolveRef(lookup) (value.ref))
    Json.obj("$addFields" -> Json.fromFields(pairs))
  }

  def handleConcat (concat: Concat): Json = {
    val fields: List[Json] = concat.fields.map(convertToString)
    val arr =
      // With fields a, b and separator "-", flatMap gives ["-", a, "-", b], and drop(1) removes
      // the leading separator to leave [a, "-", b]. An empty separator skips interleaving, and no
      // fields gives an empty array.
      if (concat.separator.nonEmpty) Json.fromValues(
        fields.flatMap(f => List(Json.fromString(concat.separator), f)).drop(1)
      ) else Json.fromValues(fields)

    Json.obj(
      "$addFields" -> Json.obj(
        concat.asName -> Json.obj(
          "$concat" -> arr
        )
      )
    )
  }

  def convertToString(field: String): Json =
    // onNull and onError turn missing or unconvertible values into "", because MongoDB's $concat
    // returns null as soon as any argument is null.
    Json.obj(
      "$convert" -> Json.obj(
        "input"   -> Json.fromString("$" + field),
        "to"      -> Json.fromString("string"),
        "onNull"  -> Json.fromString(""),
        "onError" -> Json.fromString("")
      )
    )

  /**
   * Unlike convertToString, this has no fallback, so a null or missing source field gives null in
   * asName.
   */
  def handleCastToString (cts: CastToString): Json =
    Json.obj(
      "$addFields" -> Json.obj(
        cts.asName -> Json.obj(
          "$toString" -> Json.fromString("$" + cts.field)
        )
      )
    )

  /**
   * A Parameter key the lookup does not define becomes JSON null, and a Field gets a "$" prefix so
   * MongoDB reads it as a field path.
   */
  def resolveRef (lookup: PartialFunction[String, Json]) (ref: Reference) = ref match {
    case Constant (value) => value
    case Parameter(key)   => lookup.lift(key).getOrElse(Json.Null)
    case Field    (field) => Json.fromString("$" + field)
  }

  def handleMatch (m: Match): Json =
    handleMatch(m.filter)

  def handleMatch (f: Filter): Json = f match {
    case a: And                 => Json.obj("$and" -> Json.fromValues(a.filters.map(handleMatch)))
    case o: Or                  => Json.obj("$or" -> Json.fromValues(o.filters.map(handleMatch)))
    // All and None test a field that never exists, so they match every or no document
    case All                    => Json.obj("_elx_dummy_test_" -> Json.obj("$exists" -> Json.fromBoolean(false)))
    case Filter.None            => Json.obj("_elx_dummy_test_" -> Json.obj("$exists" -> Json.fromBoolean(true)))
    // $nor over a one-element array negates any filter, including compound ones that $not cannot
    // wrap.
    case Not   (filter)         => Json.obj("$nor" -> Json.fromValues(Seq(handleMatch(filter))))
    // A plain {key: value} is an equality test, and it also matches array fields that contain
    // value.
    case Eq    (key, value)     => Json.obj(key -> value)
    case Gt    (key, value)     => Json.obj(key -> Json.obj("$gt" -> value))
    case Lt    (key, value)     => Json.obj(key -> Json.obj("$lt" -> value))
    case Gte   (key, value)     => Json.obj(key -> Json.obj("$gte" -> value))
    case Lte   (key, value)     => Json.obj(key -> Json.obj("$lte" -> value))
    case Ne    (key, value)     => Json.obj(key -> Json.obj("$ne" -> value))
    case Exists    (key)        => Json.obj(key -> Json.obj("$exists" -> Json.fromBoolean(true)))
    case NotExists (key)        => Json.obj(key -> Json.obj("$exists" -> Json.fromBoolean(false)))
    case sw: StartsWith         => handleStartsWith(sw)
    case ew: EndsWith           => handleEndsWith(ew)
    case co: Contains           => handleContains(co)
    case rx@Regex      (_ , _)  => handleRegex(rx)
    case In    (key, values)    => Json.obj(key -> Json.obj("$in" -> Json.fromValues(values)))
    case Nin   (key, values)    => Json.obj(key -> Json.obj("$nin" -> Json.fromValues(values)))
  }

  def handleStartsWith (re: StartsWith): Json = {
    // The prefix is escaped before the "^" anchor is added, so its characters match literally. The
    // options field is always present, with "i" or an empty string.
    val option = if (re.ignoreCase) IgnoreCaseOption else EmptyString
    Json.obj(
      re.key -> Json.obj("$regex" -> Json.fromString("^" + escapeRegex(re.prefix)), "$options" -> option)
    )
  }

  def handleEndsWith (re: EndsWith): Json = {
    val option = if (re.ignoreCase) IgnoreCaseOption else EmptyString
    Json.obj(
      re.key -> Json.obj("$regex" -> Json.fromString(escapeRegex(re.suffix) + "$"), "$options" -> option)
    )
  }

  def handleContains (re:Contains): Json = {
    val option = if (re.ignoreCase) IgnoreCaseOption else EmptyString
    Json.obj(
      re.key -> Json.obj("$regex" -> Json.fromString(escapeRegex(re.part)), "$options" -> option)
    )
  }

  /**
   * The pattern goes through unescaped, and no $options field is emitted.
   */
  def handleRegex (re: Regex): Json = {
    Json.obj(
      re.key -> Json.obj("$regex" -> Json.fromString(re.pattern))
    )
  }

  val JS1: Json = Json.fromInt(1)
  val JSNeg1: Json = Json.fromInt(-1)
  val IgnoreCaseOption = Json.fromString("i")
  val EmptyString = Json.fromString("")

  /**
   * Backslash comes first so it is escaped before the later pairs add backslashes; otherwise those
   * added backslashes would be escaped again. For example, "a.b" becomes "a\.b".
   */
  val REChars = """\.*+?=^!:${}()|[]/"""
  val RECharsSet: Set[Char] = REChars.toSet
  val REPairs: List[(String, String)] = REChars.toList.map(ch => (ch.toString, """\""" + ch))

  def escapeRegex (s: String) = REPairs.foldLeft(s) { (x, pair) => x.replace(pair._1, pair._2) }

  def handleGroup (lookup: PartialFunction[String, Json], g: Group): Json = {
    // _id comes first, and operations whose buildOp yields nothing (Operation.None) are dropped by
    // the flatMap.
    Json.obj("$group" -> Json.fromFields(("_id" -> buildId(g.keys)) +: g.values.flatMap(buildOp(lookup))))
  }

  /**
   * With no keys, _id is null and every document falls into one group. For example, keys city (no
   * alias) and zip aliased z give {"city": "$city", "z": "$zip"}.
   */
  def buildId (keys: List[Retrieve]): Json = keys match {
    case Nil         => Json.Null
    case head :: Nil => head.as match {
      case scala.None => Json.fromString("$" + head.name)
      case Some(as)   => Json.obj(as -> Json.fromString("$" + head.name))
    }
    case others      => Json.fromFields(others.map(n => (n.as.getOrElse(n.name), Json.fromString("$" + n.name))))
  }

  def buildOp (lookup: PartialFunction[String, Json]) (op: OpDefinition): Option[(String, Json)] =
    buildOp(lookup)(op.op).map(rhs => (op.name, rhs))

  def buildOp (lookup: PartialFunction[String, Json]) (op: Operation): Option[Json] = op match {
    case Operation.None  => Option.empty[Json]
    // Counting is a $sum of the constant 1 for each document in the group.
    case Operation.Count => Some(Json.obj("$sum" -> JS1))
    case Sum    (field) => Some(Json.obj("$sum" -> Json.fromString("$" + field)))
    case Average(field) => Some(Json.obj("$avg" -> Json.fromString("$" + field)))
    case Min    (field) => Some(Json.obj("$min" -> Json.fromString("$" + field)))
    case Max    (field) => Some(Json.obj("$max" -> Json.fromString("$" + field)))
    // Push and Pull take a Reference rather than a field name, so constants and parameters work as
    // well as field paths.
    case Push   (ref)   => Some(Json.obj("$push" -> resolveRef(lookup)(ref)))
    case Pull   (ref)   => Some(Json.obj("$pull" -> resolveRef(lookup)(ref)))
  }
}
