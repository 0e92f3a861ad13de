package ambience.etl
package booleanops

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelItem.*
import com.alvator.arch.LogMessage
import io.circe.generic.semiauto.deriveCodec
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonBoolean, BsonInt32, BsonInt64, BsonString, BsonValue}

/**
 * Base of the operations on boolean fields: op of the fields' values into output. A record where a field is missing
 * or not a boolean is logged and passes unchanged; without a usable output the records pass unchanged.
 */
abstract class FieldsOperation(id: String, op: List[Boolean] => BsonValue)
  extends InfoStep[FieldsOperation.Info](FieldsOperation.Info())(deriveCodec):
  val stepType: ETLStepType = ETLStepType(id)
  def items(i: FieldsOperation.Info) = List(textList("fields", "Fields", i.fields), text("output", "Output", i.output))
  def flow(cxt: Builder.Context, i: FieldsOperation.Info): BsonFlow = from => Util.safeFieldName(i.output).fold(from) { out =>
    from.mapEval { doc =>
      val values = i.fields.map(readBooleanOp(doc))
      if values.forall(_.isDefined) then Task.now(BsonETL.put(doc, out, op(values.flatten)))
      else cxt.logRecord(doc, LogMessage.Debug(s"Fields ${i.fields.mkString(", ")} must all hold booleans"))
    }
  }

object FieldsOperation:
  case class Info(fields: List[String] = Nil, output: String = "")

/** true when every field is true. */
object AndOperation extends FieldsOperation("boolean.AndOperation", vs => BsonBoolean(vs.forall(identity)))
/** true when any field is true. */
object OrOperation extends FieldsOperation("boolean.OrOperation", vs => BsonBoolean(vs.exists(identity)))
/** Exclusive or: true when an odd number of the fields are true. */
object XOrOperation extends FieldsOperation("boolean.XOrOperation", vs => BsonBoolean(vs.count(identity) % 2 == 1))
/** true when exactly one of the fields is true. */
object EitherOperation extends FieldsOperation("boolean.EitherOperation", vs => BsonBoolean(vs.count(identity) == 1))
/** The fields as the bits of an integer, the first field the most significant bit (an int64 past 31 fields). */
object BitsToInteger extends FieldsOperation("boolean.BitsToInteger", vs => {
  val n = vs.foldLeft(0L)((acc, b) => acc * 2 + (if b then 1 else 0))
  if vs.size > 31 then BsonInt64(n) else BsonInt32(n.toInt)
})
/** The number of true fields. */
object SumTrues extends FieldsOperation("boolean.SumTrues", vs => BsonInt32(vs.count(identity)))

/** The negation of a boolean field into output (the field); a missing or non-boolean field is logged. */
object NotOperation extends InfoStep[NotOperation.Info](NotOperation.Info())(deriveCodec):
  case class Info(field: String = "", output: String = "")
  val stepType: ETLStepType = ETLStepType("boolean.NotOperation")
  def items(i: Info) = List(text("field", "Field", i.field), text("output", "Output", i.output))
  def flow(cxt: Builder.Context, i: Info): BsonFlow = _.mapEval(doc => readBooleanOp(doc)(i.field) match
    case Some(b) => Task.now(BsonETL.put(doc, InfoStep.out(i.field, i.output), BsonBoolean(!b)))
    case None    => cxt.logRecord(doc, LogMessage.Debug(s"${i.field} must hold a boolean")))

/** Whether the record has the field, into output. */
object Exists extends InfoStep[Exists.Info](Exists.Info())(deriveCodec):
  case class Info(field: String = "", output: String = "exists")
  val stepType: ETLStepType = ETLStepType("boolean.Exists")
  def items(i: Info) = List(text("field", "Field", i.field), text("output", "Output", i.output))
  def flow(cxt: Builder.Context, i: Info): BsonFlow = from => Util.safeFieldName(i.output).fold(from)(out =>
    from.map(doc => BsonETL.put(doc, out, BsonBoolean(BsonETL.get(doc, i.field).isDefined))))

/** Base of the record filters on a boolean field: keep gives whether a record with that value stays. */
abstract class BooleanRecordFilter(id: String, keep: Option[Boolean] => Boolean)
  extends InfoStep[BooleanRecordFilter.Info](BooleanRecordFilter.Info())(deriveCodec):
  val stepType: ETLStepType = ETLStepType(id)
  def items(i: BooleanRecordFilter.Info) = List(text("field", "Field", i.field))
  def flow(cxt: Builder.Context, i: BooleanRecordFilter.Info): BsonFlow = _.filter(doc => keep(readBooleanOp(doc)(i.field)))

object BooleanRecordFilter:
  case class Info(field: String = "")

/** Drops the records whose field is true. */
object Discard extends BooleanRecordFilter("boolean.Discard", v => !v.contains(true))
/** Keeps only the records whose field is true. */
object Retain extends BooleanRecordFilter("boolean.Retain", _.contains(true))

/** A random boolean into output, true with the given probability (0 to 1). */
object Simulate extends InfoStep[Simulate.Info](Simulate.Info())(deriveCodec):
  case class Info(probability: Double = 0.5, output: String = "simulated")
  val stepType: ETLStepType = ETLStepType("boolean.Simulate")
  def items(i: Info) = List(double("probability", "Probability", i.probability.toString), text("output", "Output", i.output))
  def flow(cxt: Builder.Context, i: Info): BsonFlow = from => Util.safeFieldName(i.output).fold(from)(out =>
    from.map(doc => BsonETL.put(doc, out, BsonBoolean(scala.util.Random.nextDouble() < i.probability))))

/**
 * Counts of boolean fields over all records: the stream is replaced by one record per field with field, true,
 * false and other (records where it is missing or not a boolean).
 */
object Describe extends InfoStep[Describe.Info](Describe.Info())(deriveCodec):
  case class Info(fields: List[String] = Nil)
  val stepType: ETLStepType = ETLStepType("boolean.Describe")
  def items(i: Info) = List(textList("fields", "Fields", i.fields))
  def flow(cxt: Builder.Context, i: Info): BsonFlow = from =>
    Observable.fromTask(from.toListL).flatMap(docs => Observable.fromIterable(i.fields.map { field =>
      val values = docs.map(readBooleanOp(_)(field))
      ETLRecord("field" -> BsonString(field), "true" -> BsonInt32(values.count(_.contains(true))),
        "false" -> BsonInt32(values.count(_.contains(false))), "other" -> BsonInt32(values.count(_.isEmpty)))
    }))
