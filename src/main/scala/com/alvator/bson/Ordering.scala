/*
 * Orders BSON values in two steps: rank puts each type in a rank, and compare orders values of
 * different ranks by rank alone. Within one rank, compare hands off to a comparison for that type.
 * Documents and arrays go through compareSeqs, with orderings that call back into compare, so
 * nested values are ordered by the same rules at every depth.
 */
package com.alvator.bson

import org.bson.{BsonDocument, BsonType, BsonValue}

import scala.jdk.CollectionConverters.*

/** A total order over BSON values, by MongoDB's type order, then by value (numbers compare across types). */
object Ordering {

  /** MongoDB's comparison rank of a type: values of different ranks compare by rank. */
  def rank(v: BsonValue): Int = v.getBsonType match {
    // MAX_KEY's 100 is above every other rank, including the 13 that unlisted types get, so
    // MAX_KEY sorts last.
    case BsonType.MIN_KEY                                                      => 1
    case BsonType.NULL | BsonType.UNDEFINED                                    => 2
    case BsonType.INT32 | BsonType.INT64 | BsonType.DOUBLE | BsonType.DECIMAL128 => 3
    case BsonType.SYMBOL | BsonType.STRING                                     => 4
    case BsonType.DOCUMENT                                                     => 5
    case BsonType.ARRAY                                                        => 6
    case BsonType.BINARY                                                       => 7
    case BsonType.OBJECT_ID                                                    => 8
    case BsonType.BOOLEAN                                                      => 9
    case BsonType.DATE_TIME                                                    => 10
    case BsonType.TIMESTAMP                                                    => 11
    case BsonType.REGULAR_EXPRESSION                                           => 12
    case BsonType.MAX_KEY                                                      => 100
    // Types not listed here (such as JavaScript code) share rank 13, between regular expressions
    // and MAX_KEY, and compare by toString in compare's fallback case.
    case _                                                                     => 13
  }

  /**
   * Gives a negative, zero or positive result. For example, Int32 5 against the string "a" has
   * ranks 3 and 4, so the result is negative without looking at the values.
   */
  def compare(a: BsonValue, b: BsonValue): Int = {
    val (ra, rb) = (rank(a), rank(b))
    if (ra != rb) Integer.compare(ra, rb)
    else ra match {
      // Int32 7 against Double 7.0 reaches compareNumbers, which finds equal doubles that are
      // neither infinite nor Decimal128, so the result is 0.
      case 3  => compareNumbers(a, b)
      // A symbol and a string of the same text compare as equal, since both are reduced to their
      // text first.
      case 4  => text(a).compareTo(text(b))
      case 5  => compareDocuments(a.asDocument, b.asDocument)
      // Arrays compare element by element, and a strict prefix sorts before the longer array.
      case 6  => compareSeqs(a.asArray.getValues.asScala.toList, b.asArray.getValues.asScala.toList)(using valueOrdering)
      case 7  =>
        val (x, y) = (a.asBinary.getData, b.asBinary.getData)
        // Length decides first, so any 2-byte binary sorts before any 3-byte one. Bytes of
        // equal-length values compare as unsigned, so 0xFF sorts after 0x01.
        if (x.length != y.length) Integer.compare(x.length, y.length)
        else java.util.Arrays.compareUnsigned(x, y)
      case 8  => a.asObjectId.getValue.compareTo(b.asObjectId.getValue)
      case 9  => java.lang.Boolean.compare(a.asBoolean.getValue, b.asBoolean.getValue)
      case 10 => java.lang.Long.compare(a.asDateTime.getValue, b.asDateTime.getValue)
      case 11 => a.asTimestamp.compareTo(b.asTimestamp)
      // Pattern first, then the options string breaks ties.
      case 12 =>
        val (x, y) = (a.asRegularExpression, b.asRegularExpression)
        val c = x.getPattern.compareTo(y.getPattern)
        if (c != 0) c else x.getOptions.compareTo(y.getOptions)
      case _  => a.toString.compareTo(b.toString)
    }
  }

  /**
   * Only called for rank 4, so a value that is not a symbol is a string.
   */
  private def text(v: BsonValue): String = if (v.isSymbol) v.asSymbol.getSymbol else v.asString.getValue

  private def compareNumbers(a: BsonValue, b: BsonValue): Int =
    // When both values are Int32 or Int64, they compare exactly as longs, with no rounding through
    // double.
    if (isIntegral(a) && isIntegral(b)) java.lang.Long.compare(a.asNumber.longValue, b.asNumber.longValue)
    else {
      // Doubles settle most cases. When they are equal, the steps below break the tie. For
      // example, Decimal128 0.1 against Double 0.1 gives equal doubles. Their BigDecimals then
      // differ, because the Double's exact binary value is slightly above 0.1, so the Decimal128
      // sorts first.
      val (x, y) = (toDouble(a), toDouble(b))
      // NaN sorts below every other number, as in MongoDB
      if (x.isNaN || y.isNaN) java.lang.Boolean.compare(!x.isNaN, !y.isNaN)
      else if (x < y) -1 else if (x > y) 1
      else if (isInfinite(a) || isInfinite(b))
        // Equal doubles where one side is infinite: a Decimal128 too large for a double also
        // converts to Infinity. At +Infinity the truly infinite value sorts last; the sign factor
        // flips that at -Infinity.
        java.lang.Boolean.compare(isInfinite(a), isInfinite(b)) * (if (x > 0) 1 else -1)
      else if (a.isDecimal128 || b.isDecimal128) toBigDecimal(a).compareTo(toBigDecimal(b))
      else 0
    }

  /**
   * Decimal128 and Double are both left out, so neither counts as integral.
   */
  private def isIntegral(v: BsonValue): Boolean = v.isInt32 || v.isInt64

  private def isInfinite(v: BsonValue): Boolean =
    if (v.isDecimal128) v.asDecimal128.getValue.isInfinite
    else v.isDouble && v.asDouble.getValue.isInfinite

  private def toDouble(v: BsonValue): Double =
    if (v.isDecimal128) v.asDecimal128.getValue.doubleValue else v.asNumber.doubleValue

  /**
   * A double becomes its exact binary expansion rather than its shortest decimal form.
   */
  private def toBigDecimal(v: BsonValue): java.math.BigDecimal =
    if (v.isDecimal128) {
      // a negative zero has no BigDecimal form; it equals zero
      try v.asDecimal128.getValue.bigDecimalValue
      catch { case _: ArithmeticException => java.math.BigDecimal.ZERO }
    }
    else if (isIntegral(v)) java.math.BigDecimal.valueOf(v.asNumber.longValue)
    else new java.math.BigDecimal(v.asNumber.doubleValue)

  /**
   * Each field becomes a (key as BsonString, value) pair in stored order. Documents therefore
   * compare field by field: by key first, then by value.
   */
  private def compareDocuments(a: BsonDocument, b: BsonDocument): Int =
    compareSeqs(
      a.entrySet.asScala.toList.map(e => new org.bson.BsonString(e.getKey) -> e.getValue),
      b.entrySet.asScala.toList.map(e => new org.bson.BsonString(e.getKey) -> e.getValue)
    )(using pairOrdering)

  /**
   * Compares a pair's first elements, and only on a tie its second ones.
   */
  private val pairOrdering: scala.math.Ordering[(BsonValue, BsonValue)] = (x, y) => {
    val c = compare(x._1, y._1)
    if (c != 0) c else compare(x._2, y._2)
  }

  private val valueOrdering: scala.math.Ordering[BsonValue] = (x, y) => compare(x, y)

  /**
   * Lexicographic order: the first unequal pair decides, and a list that runs out first sorts
   * lower.
   */
  private def compareSeqs[A](xs: List[A], ys: List[A])(using ord: scala.math.Ordering[A]): Int = (xs, ys) match {
    case (Nil, Nil)         => 0
    case (Nil, _)           => -1
    case (_, Nil)           => 1
    case (x :: xt, y :: yt) =>
      val c = ord.compare(x, y)
      if (c != 0) c else compareSeqs(xt, yt)
  }
}
