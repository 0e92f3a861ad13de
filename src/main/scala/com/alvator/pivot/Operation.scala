/*
 * Defines the pivot aggregation operations: newInstance maps a case-insensitive name to a Type,
 * and each Type names its output column and creates a fresh Builder per field. A caller feeds
 * records into that builder with add, then reads result once all records are in. Builders read
 * pre-aggregated keys made of the field's last dotted segment plus a suffix such as _sum or
 * _count, and skip records that lack the key.
 */
package com.alvator.pivot

import com.alvator.coredata
import io.circe.Json

object Operation {
  sealed trait Type {
    def opName: String
    def name(field: coredata.Data.Field): String
    def builder(f: coredata.Data.Field): Builder
    /**
     * Only Overall overrides this to true; the plain operation objects keep false.
     */
    def isOverall = false
  }

  trait Builder {
    def add(rec: Map[String, Json]): Unit
    def result: Json
  }

  def newInstance(name: String): Type = name.toLowerCase() match {
    case "average" => Average
    case "count" => Count
    case "max" => Max
    case "min" => Min
    case "sum" => Sum
    // An -overall name wraps the same operation, so names and results match the plain one and only
    // isOverall differs.
    case "average-overall" => new Overall(Average)
    case "count-overall" => new Overall(Count)
    case "max-overall" => new Overall(Max)
    case "min-overall" => new Overall(Min)
    case "sum-overall" => new Overall(Sum)
    case _ => throw new IllegalArgumentException(s"Unknown Operation Type: $name")
  }

  class Overall(inner: Type) extends Type {
    def opName: String = inner.opName
    def name(field: coredata.Data.Field): String = inner.name(field)
    def builder(f: coredata.Data.Field): Builder = inner.builder(f)
    override def isOverall: Boolean = true
  }

  object Sum extends Type {
    val opName = "sum"
    def name(field: coredata.Data.Field): String = s"Sum(${ field.name })"
    def builder(f: coredata.Data.Field): Builder = new SumBuilder(f)
  }

  class SumBuilder(f: coredata.Data.Field) extends Builder {
    /**
     * For field "a.b.price" this reads the key "price_sum".
     */
    private val fieldName = s"${ stripUpToDot(f.name) }_sum"
    private var value: Double = 0
    def add(rec: Map[String, Json]): Unit =
      // Values that extractNumber rejects are ignored and leave the total unchanged; with no
      // records the result is 0.
      rec.get(fieldName).flatMap(extractNumber).foreach(n => { value += n })
    /**
     * Json.fromDouble yields None for NaN or infinity, so a total that overflows to infinity
     * throws here.
     */
    def result: Json = Json.fromDouble(value).getOrElse(throw new RuntimeException(s"Sum: $value can't be represented as a Double"))
    def resultDouble: Double = value
  }

  object Count extends Type {
    val opName = "count"
    def name(field: coredata.Data.Field): String = s"Count(${ field.name })"
    def builder(f: coredata.Data.Field): Builder = new CountBuilder(f)
  }

  class CountBuilder(f: coredata.Data.Field) extends Builder {
    private val fieldName = s"${ stripUpToDot(f.name) }_count"
    private var value: Int = 0
    def add(rec: Map[String, Json]): Unit =
      // Only JSON numbers count, not numeric strings as in SumBuilder; toInt is None for
      // fractional or out-of-Int-range values, which then add 0, so 2.5 adds nothing.
      rec.get(fieldName).foreach(json => json.asNumber.foreach(n => { value += n.toInt.getOrElse(0) }))
    def result: Json = Json.fromInt(value)
    def resultInt: Int = value
  }

  object Average extends Type {
    val opName = "average"
    def name(field: coredata.Data.Field): String = s"Average(${ field.name })"
    def builder(f: coredata.Data.Field): Builder = new AverageBuilder(f)
  }

  /**
   * Divides the total of _sum by the total of _count, e.g. {x_sum:10,x_count:2} and
   * {x_sum:5,x_count:3} give 15/5 = 3.0.
   */
  class AverageBuilder(f: coredata.Data.Field) extends Builder {
    private val count = new CountBuilder(f)
    private val sum = new SumBuilder(f)
    def add(rec: Map[String, Json]): Unit = {
      count.add(rec)
      sum.add(rec)
    }
    def result: Json =
      // With no counted rows the result is null rather than a division by zero.
      if (count.resultInt == 0) Json.Null
      else Json.fromDouble(sum.resultDouble / count.resultInt).getOrElse(throw new RuntimeException(s"Double: ${ sum.resultDouble }/${ count.resultInt } can't be represented as a Double"))
  }

  object Min extends Type {
    val opName = "min"
    def name(field: coredata.Data.Field): String = s"Min(${ field.name })"
    def builder(f: coredata.Data.Field): Builder = new MinBuilder(f)
  }

  class MinBuilder(f: coredata.Data.Field) extends Builder {
    private val fieldName = s"${ stripUpToDot(f.name) }_min"
    /**
     * NaN marks that no value has been seen yet; the first number replaces it and later ones go
     * through math.min.
     */
    private var min: Double = Double.NaN
    def add(rec: Map[String, Json]): Unit =
      rec.get(fieldName).flatMap(extractNumber).foreach { n =>
        if (min.isNaN) {
          min = n
        } else {
          min = math.min(min,n)
        }
      }
    /**
     * Still NaN means no record had a usable value, so the result is null.
     */
    def result: Json = if (min.isNaN) Json.Null else Json.fromDouble(min).getOrElse(throw new RuntimeException(s"Min: $min can't be represented as a Double"))
  }

  object Max extends Type {
    val opName = "max"
    def name(field: coredata.Data.Field): String = s"Max(${ field.name })"
    def builder(f: coredata.Data.Field): Builder = new MaxBuilder(f)
  }

  class MaxBuilder(f: coredata.Data.Field) extends Builder {
    private val fieldName = s"${ stripUpToDot(f.name) }_max"
    /**
     * Same NaN-as-empty scheme as MinBuilder, keeping the largest value instead.
     */
    private var max: Double = Double.NaN
    def add(rec: Map[String, Json]): Unit =
      rec.get(fieldName).flatMap(extractNumber).foreach { n =>
        if (max.isNaN) {
          max = n
        } else {
          max = math.max(max,n)
        }
      }
    def result: Json = if (max.isNaN) Json.Null else Json.fromDouble(max).getOrElse(throw new RuntimeException(s"Max: $max can't be represented as a Double"))
  }

  /**
   * "a.b.c" gives "c"; a name without dots comes back unchanged.
   */
  def stripUpToDot(f: String): String = f.split('.').lastOption.getOrElse(f)

  // Accepts numbers, numeric strings and {"$numberDecimal": "..."} objects
  def extractNumber(json: Json): Option[Double] = json.fold(
    None,
    _ => None,
    num => Some(num.toDouble),
    str => str.toDoubleOption,
    _ => None,
    obj => obj("$numberDecimal").flatMap(_.asString).flatMap(_.toDoubleOption)
  )
}
