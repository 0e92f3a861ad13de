/*
 * Pure functions that evaluate codex filters, updates, sorts and projections on BsonDocuments for
 * InMemoryCollection. Dotted paths are split by `path`; `resolve` and `candidates` give the values
 * a filter, sort or distinct sees and fan out into arrays, while `getAt` follows one exact path
 * for updates. Updates rebuild only the documents along the changed path with shallow copies, so
 * the given document is not altered and untouched branches are shared. Values compare through
 * com.alvator.bson.Ordering, with `rank` checked first wherever two values must be of the same
 * kind.
 */
package com.alvator.codex.memory

import com.alvator.bson.Ordering
import com.alvator.codex.{CodexException, CodexFilter as CF, CodexFindOptions as CFO, CodexUpdate as CU}
import org.bson.{BsonArray, BsonDateTime, BsonDocument, BsonMinKey, BsonNull, BsonValue}

import java.util.regex.Pattern
import scala.jdk.CollectionConverters.*

/** Filters, updates, sorts and projections evaluated on documents as MongoDB does for the same query. */
object InMemoryEval {

  /**
   * "a.b.0" gives List(a, b, 0); a numeric step is read as an array index where the value is an
   * array.
   */
  def path(field: String): List[String] = field.split('.').toList

  def values(a: BsonArray): List[BsonValue] = a.getValues.asScala.toList

  /** The values a dotted path reaches; a non-numeric step into an array goes into each of its documents. */
  def resolve(v: BsonValue, p: List[String]): List[BsonValue] = p match {
    case Nil => List(v)
    case k :: rest => v match {
      case d: BsonDocument => Option(d.get(k)).toList.flatMap(resolve(_, rest))
      case a: BsonArray =>
        // A numeric step picks that element by position and is also looked up as a field name in
        // each element document.
        val byIndex = k.toIntOption.filter(i => i >= 0 && i < a.size).toList.flatMap(i => resolve(a.get(i), rest))
        // The same step p is passed on, not rest, because the array itself does not use up a step;
        // scalar and array elements are skipped.
        byIndex ++ values(a).collect { case d: BsonDocument => d }.flatMap(resolve(_, p))
      case _ => Nil
    }
  }

  /** What a comparison looks at: each value reached, and the elements of those that are arrays. */
  def candidates(doc: BsonDocument, field: String): List[BsonValue] =
    // An array counts both whole and by element: Eq(tags, "x") and Eq(tags, ["x","y"]) both match
    // tags ["x","y"].
    resolve(doc, path(field)).flatMap {
      case a: BsonArray => a :: values(a)
      case v            => List(v)
    }

  /**
   * Values of different rank are never the same, whatever compare gives.
   */
  def same(a: BsonValue, b: BsonValue): Boolean = Ordering.rank(a) == Ordering.rank(b) && Ordering.compare(a, b) == 0

  private def equal(doc: BsonDocument, field: String, v: BsonValue): Boolean =
    // Null matches a missing field as well as a null value: {}, {a:null} and {a:[null]} all match
    // Eq(a, null).
    if (v.isNull) resolve(doc, path(field)).isEmpty || candidates(doc, field).exists(_.isNull)
    else candidates(doc, field).exists(same(_, v))

  private def range(doc: BsonDocument, field: String, v: BsonValue)(test: Int => Boolean): Boolean =
    // Only candidates of the filter value's rank are compared, so Gt(age, 5) does not match a
    // string age.
    candidates(doc, field).exists(c => Ordering.rank(c) == Ordering.rank(v) && test(Ordering.compare(c, v)))

  def matches(doc: BsonDocument, f: CF): Boolean = f match {
    case CF.Eq(k, v)     => equal(doc, k, v)
    // The plain negation of Eq: a document whose array holds v fails Ne, and one missing the field
    // passes unless v is null.
    case CF.Ne(k, v)     => !equal(doc, k, v)
    case CF.Gt(k, v)     => range(doc, k, v)(_ > 0)
    case CF.Gte(k, v)    => range(doc, k, v)(_ >= 0)
    case CF.Lt(k, v)     => range(doc, k, v)(_ < 0)
    case CF.Lte(k, v)    => range(doc, k, v)(_ <= 0)
    // An empty list matches nothing.
    case CF.In(k, vs)    => vs.exists(equal(doc, k, _))
    // A field holding null still exists.
    case CF.Exists(k)    => resolve(doc, path(k)).nonEmpty
    case CF.NotExists(k) => resolve(doc, path(k)).isEmpty
    case CF.Regex(k, p)  =>
      // Compiled for each document tested; find matches anywhere in the string unless the pattern
      // is anchored, and non-string values never match.
      val pattern = Pattern.compile(p)
      candidates(doc, k).exists(c => c.isString && pattern.matcher(c.asString.getValue).find)
    case CF.Not(x)       => !matches(doc, x)
    case CF.All          => true
    // An empty And matches everything and an empty Or nothing.
    case CF.And(fs*)     => fs.forall(matches(doc, _))
    case CF.Or(fs*)      => fs.exists(matches(doc, _))
  }

  /** The _id an upsert takes from its filter: an Eq on _id, alone or in an And. */
  def idOf(f: CF): Option[BsonValue] = f match {
    // Looks through nested Ands and takes the first Eq on _id met; Or, In and other shapes give
    // none.
    case CF.Eq("_id", v) => Some(v)
    case CF.And(fs*)     => fs.view.flatMap(idOf).headOption
    case _               => None
  }

  // ---- updates: each returns a new document; the one given is left as it is

  def update(doc: BsonDocument, u: CU, now: Long): BsonDocument = u match {
    case CU.Set(k, v)              => set(doc, path(k), v)
    case CU.Unset(k)               => unset(doc, path(k))
    // `now` is passed in, so every CurrentTimestamp inside one Combine writes the same time.
    case CU.CurrentTimestamp(k)    => set(doc, path(k), new BsonDateTime(now))
    case CU.Push(k, v)             => changeArray(doc, k)(_ :+ v)
    case CU.PushEach(k, opts, vs*) =>
      changeArray(doc, k) { xs =>
        // A negative position counts from the end, floored at 0; a large one is capped at the
        // size; none appends. On [a,b,c], position -1 inserts before c.
        val at = opts.position.map(p => if (p < 0) (xs.size + p).max(0) else p.min(xs.size)).getOrElse(xs.size)
        val all = xs.patch(at, vs, 0)
        // A non-negative max keeps the first m, a negative one the last -m: [a,b,x] with max -2
        // gives [b,x], and 0 empties it.
        opts.max.fold(all)(m => if (m >= 0) all.take(m) else all.takeRight(-m))
      }
    // create = false: pulling from a missing field leaves it missing; every equal element goes.
    case CU.Pull(k, v)             => changeArray(doc, k, create = false)(_.filterNot(same(_, v)))
    case CU.AddToSet(k, v)         => changeArray(doc, k)(xs => if (xs.exists(same(_, v))) xs else xs :+ v)
    case CU.AddEachToSet(k, vs*)   =>
      // Also skips duplicates within vs itself.
      changeArray(doc, k)(xs => vs.foldLeft(xs)((acc, v) => if (acc.exists(same(_, v))) acc else acc :+ v))
    case CU.Rename(from, to)       =>
      // A missing source leaves the document as it is; otherwise the value is removed, then set at
      // the new path.
      getAt(doc, path(from)).fold(doc)(v => set(unset(doc, path(from)), path(to), v))
    case CU.Combine(us*)           => us.foldLeft(doc)((d, x) => update(d, x, now))
  }

  /**
   * Unlike `resolve`, one value at most: no fan-out into array documents, and an out-of-range
   * index gives None.
   */
  def getAt(v: BsonValue, p: List[String]): Option[BsonValue] = p match {
    case Nil => Some(v)
    case k :: rest => v match {
      case d: BsonDocument => Option(d.get(k)).flatMap(getAt(_, rest))
      case a: BsonArray    => k.toIntOption.filter(i => i >= 0 && i < a.size).flatMap(i => getAt(a.get(i), rest))
      case _               => None
    }
  }

  /**
   * Shallow and in field order; the values are shared with d.
   */
  private def copy(d: BsonDocument): BsonDocument = {
    val c = new BsonDocument
    d.entrySet.asScala.foreach(e => c.put(e.getKey, e.getValue))
    c
  }

  def set(target: BsonDocument, p: List[String], value: BsonValue): BsonDocument =
    // `path` never gives an empty list, so setIn returns a document here.
    setIn(target, p, value).asDocument

  /**
   * Missing keys become new documents and a numeric step into an array pads with nulls: setting
   * a.2 = x on {a:[1]} gives [1,null,x]. A scalar in the way, or a non-numeric step into an array,
   * throws.
   */
  private def setIn(target: BsonValue, p: List[String], value: BsonValue): BsonValue = (p, target) match {
    case (Nil, _) => value
    case (k :: rest, d: BsonDocument) =>
      val c = copy(d)
      // The empty document stands in for a missing key; at the last step setIn returns value and
      // it is dropped.
      c.put(k, setIn(Option(d.get(k)).getOrElse(new BsonDocument), rest, value))
      c
    case (k :: rest, a: BsonArray) if k.toIntOption.exists(_ >= 0) =>
      val i = k.toInt
      val xs = values(a).padTo(i + 1, BsonNull.VALUE)
      new BsonArray(xs.updated(i, setIn(xs(i), rest, value)).asJava)
    case (k :: _, other) =>
      throw new CodexException(s"Cannot create field '$k' in element of type ${other.getBsonType}")
  }

  def unset(target: BsonDocument, p: List[String]): BsonDocument = unsetIn(target, p).asDocument

  /**
   * A path that does not exist returns target as the same object.
   */
  private def unsetIn(target: BsonValue, p: List[String]): BsonValue = (p, target) match {
    case (k :: Nil, d: BsonDocument) if d.containsKey(k) => val c = copy(d); c.remove(k); c
    case (k :: rest, d: BsonDocument) if rest.nonEmpty && d.containsKey(k) =>
      val c = copy(d); c.put(k, unsetIn(d.get(k), rest)); c
    // $unset of an array element leaves null in its place, as MongoDB does
    case (k :: rest, a: BsonArray) if k.toIntOption.exists(i => i >= 0 && i < a.size) =>
      val i = k.toInt
      new BsonArray(values(a).updated(i, if (rest.isEmpty) BsonNull.VALUE else unsetIn(a.get(i), rest)).asJava)
    case _ => target
  }

  /**
   * A missing field becomes an array built from empty when create is set; a value of any other
   * type, null included, throws.
   */
  private def changeArray(doc: BsonDocument, field: String, create: Boolean = true)
                         (fn: List[BsonValue] => List[BsonValue]): BsonDocument =
    getAt(doc, path(field)) match {
      case Some(a: BsonArray) => set(doc, path(field), new BsonArray(fn(values(a)).asJava))
      case None if create     => set(doc, path(field), new BsonArray(fn(Nil).asJava))
      case None               => doc
      case Some(other)        =>
        throw new CodexException(s"The field '$field' must be an array but is of type ${other.getBsonType}")
    }

  // ---- sorts and projections

  def ordering(s: CFO.Sort): scala.math.Ordering[BsonDocument] = {
    // Keys are flattened in order; the first key whose comparison is non-zero decides, and
    // descending keys negate it.
    def keys(s: CFO.Sort): List[(String, Boolean)] = s match {
      case CFO.Ascending(fs*)  => fs.toList.map(_ -> true)
      case CFO.Descending(fs*) => fs.toList.map(_ -> false)
      case CFO.Sorts(ss*)      => ss.toList.flatMap(keys)
    }
    val ks = keys(s)
    (a, b) =>
      ks.iterator.map { (field, asc) =>
        val c = Ordering.compare(sortKey(a, field, asc), sortKey(b, field, asc))
        if (asc) c else -c
      }.find(_ != 0).getOrElse(0)
  }

  private def sortValue(doc: BsonDocument, field: String): BsonValue =
    resolve(doc, path(field)).headOption.getOrElse(BsonNull.VALUE)

  /** The least value reached for an ascending key, the greatest for a descending one; arrays give their elements. */
  private def sortKey(doc: BsonDocument, field: String, asc: Boolean): BsonValue = {
    val vs = resolve(doc, path(field)).flatMap {
      case a: BsonArray => if (a.isEmpty) List(new BsonMinKey) else values(a) // [] sorts below null, as in MongoDB
      case v            => List(v)
    }
    // Nothing reached means the field is missing, which sorts as null.
    if (vs.isEmpty) sortValue(doc, field)
    else vs.reduce((x, y) => if ((Ordering.compare(x, y) <= 0) == asc) x else y)
  }

  def project(doc: BsonDocument, p: CFO.Projection): BsonDocument = p match {
    case CFO.Retain(fs*)  =>
      // A path that ends at a field keeps its whole value; _id is kept first even when not listed.
      val kept = include(doc, fs.toList.map(path))
      if (doc.containsKey("_id") && !kept.containsKey("_id")) {
        val c = new BsonDocument("_id", doc.get("_id"))
        kept.entrySet.asScala.foreach(e => c.put(e.getKey, e.getValue))
        c
      } else kept
    // Paths are removed one after another; absent ones change nothing.
    case CFO.Discard(fs*) => fs.foldLeft(doc)((d, f) => exclude(d, path(f)).asDocument)
  }

  private def include(doc: BsonDocument, paths: List[List[String]]): BsonDocument = {
    val out = new BsonDocument
    doc.entrySet.asScala.foreach { e =>
      // Listing both "a" and "a.b" gives sub a Nil, so all of a is kept.
      val sub = paths.collect { case k :: rest if k == e.getKey => rest }
      if (sub.contains(Nil)) out.put(e.getKey, e.getValue)
      else if (sub.nonEmpty) e.getValue match {
        case d: BsonDocument => out.put(e.getKey, include(d, sub))
        // Inside arrays only document elements remain, each projected: Retain("a.b") on
        // {a:[{b:1,c:2},3]} gives {a:[{b:1}]}.
        case a: BsonArray    => out.put(e.getKey, new BsonArray(values(a).collect { case d: BsonDocument => include(d, sub) }.asJava))
        case _               =>
      }
    }
    out
  }

  private def exclude(v: BsonValue, p: List[String]): BsonValue = (p, v) match {
    case (k :: Nil, d: BsonDocument) if d.containsKey(k) => val c = copy(d); c.remove(k); c
    case (k :: rest, d: BsonDocument) if rest.nonEmpty && d.containsKey(k) =>
      val c = copy(d); c.put(k, exclude(d.get(k), rest)); c
    // Applied to each element, so Discard("a.b") takes b out of every document in array a and
    // leaves other elements as they are.
    case (_, a: BsonArray) => new BsonArray(values(a).map(exclude(_, p)).asJava)
    case _ => v
  }
}
