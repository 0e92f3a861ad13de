package ambience.etl.number

import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.serverui.PanelItem.*
import com.alvator.arch.LogMessage
import io.circe.generic.semiauto.deriveCodec
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonDouble, BsonInt64, BsonNumber, BsonString}

/**
 * Summary statistics of numeric fields over all records: the stream is replaced by one record per field, with
 * field, count, mean, std (sample), min, 25%, 50%, 75% (linear between ranks) and max. Non-numeric values are not
 * counted; with no value the statistics are null.
 */
object Describe extends InfoStep[Describe.Info](Describe.Info())(deriveCodec):
  case class Info(fields: List[String] = Nil)
  val stepType: ETLStepType = ETLStepType("number.Describe")

  def items(i: Info) = List(textList("fields", "Fields", i.fields))

  def flow(cxt: Builder.Context, i: Info): BsonFlow = from =>
    Observable.fromTask(from.toListL).flatMap(docs => Observable.fromIterable(i.fields.map { field =>
      describe(field, docs.flatMap(d => BsonETL.get(d, field).collect { case n: BsonNumber => n.doubleValue }))
    }))

  def describe(field: String, values: List[Double]): ETLRecord =
    val sorted = values.sorted.toVector
    val n = sorted.size
    def quantile(q: Double): Option[Double] = Option.when(n > 0) {
      val pos = q * (n - 1)
      val lo = pos.toInt
      sorted(lo) + (pos - lo) * (sorted((lo + 1) min (n - 1)) - sorted(lo))
    }
    val mean = Option.when(n > 0)(sorted.sum / n)
    val std = mean.filter(_ => n > 1).map(m => math.sqrt(sorted.map(v => (v - m) * (v - m)).sum / (n - 1)))
    val stats = List("mean" -> mean, "std" -> std, "min" -> quantile(0), "25%" -> quantile(0.25),
      "50%" -> quantile(0.5), "75%" -> quantile(0.75), "max" -> quantile(1))
    ETLRecord("field" -> BsonString(field), "count" -> BsonInt64(n)) ++
      stats.map((k, v) => k -> v.fold[org.bson.BsonValue](org.bson.BsonNull.VALUE)(BsonDouble(_)))

/** Base of the logarithm steps: the log of a positive numeric field as a double, into output (the field). */
abstract class LogStep(id: String, withBase: Boolean) extends InfoStep[LogStep.Info](LogStep.Info())(deriveCodec):
  val stepType: ETLStepType = ETLStepType(id)
  def log(v: Double, i: LogStep.Info): Double
  def items(i: LogStep.Info) = text("field", "Field", i.field) ::
    (if withBase then List(double("base", "Base", i.base.toString)) else Nil) ::: List(text("output", "Output", i.output))
  def flow(cxt: Builder.Context, i: LogStep.Info): BsonFlow = _.mapEval { doc =>
    FieldValue.getBsonFieldValue(doc, i.field) match
      case FieldValue.Number(n) if n.doubleValue > 0 =>
        Task.now(BsonETL.put(doc, InfoStep.out(i.field, i.output), BsonDouble(log(n.doubleValue, i))))
      case FieldValue.Number(n) => cxt.logRecord(doc, LogMessage.Error(s"${i.field} must be positive, not $n"))
      case FieldValue.Illegal if doc.contains(i.field) => cxt.logRecord(doc, LogMessage.Error(s"${i.field} must be numerical"))
      case _ => Task.now(doc)
  }

object LogStep:
  case class Info(field: String = "", base: Double = math.E, output: String = "")

object Log10 extends LogStep("number.Log10", false):
  def log(v: Double, i: LogStep.Info): Double = math.log10(v)

/** The logarithm to the step's base (e by default). */
object LogN extends LogStep("number.LogN", true):
  def log(v: Double, i: LogStep.Info): Double = math.log(v) / math.log(i.base)
