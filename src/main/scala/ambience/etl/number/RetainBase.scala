/*
 * Computes one statistic of a numeric field over the whole stream and writes it into every record.
 * run collects all records, takes a fresh op from newOp, feeds each record to its accumulate, then
 * maps each through its inserter. Stats gives None on an empty list, which is written as null.
 */
package ambience.etl.number

import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonNull, BsonNumber, BsonValue}

import scala.collection.mutable.ListBuffer

/**
 * Base of the Retain steps of each number kind: every record is kept, the op accumulates the field over all of them,
 * then its result is written into each record's output (the field when output is not given).
 */
abstract class RetainBase extends PanelBuilder with LoggingHelper2:
  case class Info(field: String = "", output: String = "")

  /** A new op (accumulate, inserter), for one run. */
  protected def newOp(): (String => ETLRecord => Unit, String => ETLRecord => ETLRecord)

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // The default Info is merged under the step's JSON, so keys the step lacks keep their
    // defaults; a decoding failure becomes a BuildError.
    Info().asJson.deepMerge(step.json).as[Info].bimap(error(step, _), info => run(cxt)(info))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // The whole stream is collected into memory first, because the result needs every value before
    // any record can be emitted.
    Observable.fromTask(from.toListL).flatMap { docs =>
      // A new op per run keeps one run's collected values out of another run.
      val (accumulate, inserter) = newOp()
      docs.foreach(accumulate(info.field))
      Observable.fromIterable(docs.map(inserter(Util.safeFieldName(info.output).getOrElse(info.field))))
    }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(PanelItem.text("field", "Field", info.field), PanelItem.text("output", "Output", info.output))))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

object RetainBase:
  /**
   * The field's numbers (those that `read` accepts) of every record, and a result from them (null when there is
   * none).
   */
  abstract class Values(read: BsonNumber => Option[BigDecimal], result: List[BigDecimal] => Option[BigDecimal],
                        toBson: BigDecimal => BsonValue):
    private val values = ListBuffer.empty[BigDecimal]

    def accumulate(field: String)(doc: ETLRecord): Unit =
      // A missing field, a non-numeric value or a number that read rejects adds nothing.
      BsonETL.get(doc, field).collect { case n: BsonNumber => n }.flatMap(read).foreach(values += _)

    def inserter(resultField: String): ETLRecord => ETLRecord =
      // Lazy, so the result is computed once, on the first record, after every record was
      // accumulated; with no records it is never computed, and a toBson that throws fails there.
      lazy val value = result(values.toList).map(toBson).getOrElse(BsonNull())
      doc => BsonETL.put(doc, resultField, value)

  /** The results the Retain steps offer. */
  object Stats:
    /**
     * Example: 1, 2, 2 sum to 5, and 5 / 3 under DECIMAL128 gives 1.666… to 34 digits.
     */
    def avg(l: List[BigDecimal]): Option[BigDecimal] = sum(l).map(s => s(java.math.MathContext.DECIMAL128) / l.size)
    def max(l: List[BigDecimal]): Option[BigDecimal] = l.maxOption
    def min(l: List[BigDecimal]): Option[BigDecimal] = l.minOption
    def sum(l: List[BigDecimal]): Option[BigDecimal] = l.reduceOption(_ + _)
    def product(l: List[BigDecimal]): Option[BigDecimal] = l.reduceOption(_ * _)

    /**
     * Example: 3, 1, 2 sorts to 1, 2, 3 and gives 2; 4, 1, 3, 2 gives (2 + 3) / 2 = 2.5.
     */
    def median(l: List[BigDecimal]): Option[BigDecimal] =
      val sorted = l.sorted
      if sorted.isEmpty then None
      else if sorted.size % 2 == 1 then Some(sorted(sorted.size / 2))
      else Some((sorted(sorted.size / 2 - 1) + sorted(sorted.size / 2)) / 2)

    private def calculator(l: List[BigDecimal]): Option[VarianceCalculator] =
      if l.isEmpty then None else { val c = new VarianceCalculator; l.foreach(c.add); Some(c) }

    def populationVariance(l: List[BigDecimal]): Option[BigDecimal] = calculator(l).map(_.getVariancePopulation())
    /**
     * The calculator's sample results are themselves optional, hence flatMap.
     */
    def sampleVariance(l: List[BigDecimal]): Option[BigDecimal] = calculator(l).flatMap(_.getVarianceSample())
    def populationStdDev(l: List[BigDecimal]): Option[BigDecimal] = calculator(l).map(_.getSDPopulation())
    def sampleStdDev(l: List[BigDecimal]): Option[BigDecimal] = calculator(l).flatMap(_.getSDSample())

  /**
   * Doubles go through their double value, other numbers through their Decimal128 form.
   */
  def decimal(n: BsonNumber): BigDecimal = Rounding.toBigDecimal(n)
