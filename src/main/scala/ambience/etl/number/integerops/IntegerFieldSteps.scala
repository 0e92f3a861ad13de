package ambience.etl
package number
package integerops

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelItem.*
import com.alvator.arch.LogMessage
import io.circe.generic.semiauto.deriveCodec
import monix.eval.Task
import org.bson.{BsonArray, BsonInt32, BsonValue}

import scala.jdk.CollectionConverters.*

/** The integer (Int32) values of the fields, when every field holds one; else the fields that do not. */
object IntegerFields:
  def read(doc: ETLRecord, fields: List[String]): Either[List[String], List[Int]] =
    val values = fields.map(f => f -> BsonETL.get(doc, f).collect { case n: BsonInt32 => n.getValue })
    val bad = values.collect { case (f, None) => f }
    if bad.nonEmpty then Left(bad) else Right(values.flatMap(_._2))

  /** f of the fields' integers into the record; a record missing a field or holding another value there is logged. */
  def onFields(cxt: Builder.Context, fields: List[String])(f: (ETLRecord, List[Int]) => ETLRecord): BsonFlow =
    _.mapEval(doc => read(doc, fields) match
      case Right(values) => Task(f(doc, values))
      case Left(bad)     => cxt.logRecord(doc, LogMessage.Error(s"Fields ${bad.mkString(", ")} must hold integers")))

/** The sum of the fields into output; an overflow past the integer range fails the stream. */
object AddFields extends InfoStep[AddFields.Info](AddFields.Info())(deriveCodec):
  case class Info(fields: List[String] = Nil, output: String = "")
  val stepType: ETLStepType = ETLStepType("number.integer.AddFields")
  def items(i: Info) = List(textList("fields", "Fields", i.fields), text("output", "Output", i.output))
  def flow(cxt: Builder.Context, i: Info) = from => ambience.etl.Util.safeFieldName(i.output).fold(from)(out =>
    IntegerFields.onFields(cxt, i.fields)((doc, vs) => BsonETL.put(doc, out, BsonInt32(vs.foldLeft(0)(Math.addExact))))(from))

/** field1 / field2 (integer division) into output (field1) and field1 % field2 into remainder; a zero divisor is logged. */
object DivideRemainderField extends InfoStep[DivideRemainderField.Info](DivideRemainderField.Info())(deriveCodec):
  case class Info(field1: String = "", field2: String = "", output: String = "", remainder: String = "remainder")
  val stepType: ETLStepType = ETLStepType("number.integer.DivideRemainderField")
  def items(i: Info) = List(text("field1", "Field 1", i.field1), text("field2", "Field 2", i.field2),
    text("output", "Output", i.output), text("remainder", "Remainder", i.remainder))
  def flow(cxt: Builder.Context, i: Info) = divisor(cxt, i.field2)(IntegerFields.onFields(cxt, List(i.field1, i.field2)) {
    case (doc, List(a, b)) =>
      val quotient = BsonETL.put(doc, InfoStep.out(i.field1, i.output), BsonInt32(a / b))
      ambience.etl.Util.safeFieldName(i.remainder).fold(quotient)(BsonETL.put(quotient, _, BsonInt32(a % b)))
    case (doc, _) => doc
  })

  /** Records whose divisor is 0 are logged and pass; the others go through flow. */
  def divisor(cxt: Builder.Context, field: String)(flow: BsonFlow): BsonFlow = _.flatMap { doc =>
    if BsonETL.get(doc, field).contains(BsonInt32(0)) then
      monix.reactive.Observable.fromTask(cxt.logRecord(doc, LogMessage.Error(s"$field is 0: no division")))
    else flow(monix.reactive.Observable.now(doc))
  }

/**
 * field1 divided into field2 separate integer parts as equal as can be (the larger ones first), as an array into
 * output (field1): 10 in 3 parts gives [4, 3, 3]. A number of parts below 1 is logged.
 */
object DivideSeparateField extends InfoStep[DivideSeparateField.Info](DivideSeparateField.Info())(deriveCodec):
  case class Info(field1: String = "", field2: String = "", output: String = "")
  val stepType: ETLStepType = ETLStepType("number.integer.DivideSeparateField")
  def items(i: Info) = List(text("field1", "Field 1", i.field1), text("field2", "Parts Field", i.field2), text("output", "Output", i.output))
  def flow(cxt: Builder.Context, i: Info) = _.flatMap { doc =>
    val one = monix.reactive.Observable.now(doc)
    if BsonETL.get(doc, i.field2).exists { case n: BsonInt32 => n.getValue < 1; case _ => false } then
      monix.reactive.Observable.fromTask(cxt.logRecord(doc, LogMessage.Error(s"${i.field2} must be 1 or more")))
    else IntegerFields.onFields(cxt, List(i.field1, i.field2)) {
      case (d, List(a, n)) => BsonETL.put(d, InfoStep.out(i.field1, i.output), BsonArray(parts(a, n).asJava))
      case (d, _)          => d
    }(one)
  }

  def parts(a: Int, n: Int): List[BsonValue] = (0 until n).toList.map(k => BsonInt32(a / n + (if k < math.abs(a % n) then a.sign else 0)))

/** A random integer from min to max (both included) into output. */
object Random extends InfoStep[Random.Info](Random.Info())(deriveCodec):
  case class Info(min: Int = 0, max: Int = 100, output: String = "random")
  val stepType: ETLStepType = ETLStepType("number.integer.Random")
  def items(i: Info) = List(integer("min", "Min", i.min, negative = true), integer("max", "Max", i.max, negative = true),
    text("output", "Output", i.output))
  def flow(cxt: Builder.Context, i: Info) = from => ambience.etl.Util.safeFieldName(i.output).fold(from)(out => from.map(doc =>
    BsonETL.put(doc, out, BsonInt32(scala.util.Random.between(i.min.toLong min i.max, (i.max.toLong max i.min) + 1).toInt))))
