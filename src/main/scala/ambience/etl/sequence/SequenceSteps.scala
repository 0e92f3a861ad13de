package ambience.etl
package sequence

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelItem.*
import io.circe.generic.semiauto.deriveCodec
import org.bson.{BsonInt32, BsonInt64, BsonNumber, BsonValue}

/** A sequence number written into output. */
object Numbering:
  def put(doc: ETLRecord, output: String, n: Int): ETLRecord = BsonETL.put(doc, output, BsonInt32(n))

/** Numbers the records in order: start, start + step, ... */
object SequencePerRecord extends InfoStep[SequencePerRecord.Info](SequencePerRecord.Info())(deriveCodec):
  case class Info(output: String = "sequence", start: Int = 1, step: Int = 1)
  val stepType: ETLStepType = ETLStepType("sequence.SequencePerRecord")
  def items(i: Info) = List(text("output", "Output", i.output), integer("start", "Start", i.start, negative = true),
    integer("step", "Step", i.step, negative = true))
  def flow(cxt: Builder.Context, i: Info): BsonFlow = _.zipWithIndex.map((doc, k) => Numbering.put(doc, i.output, i.start + k.toInt * i.step))

/** Base of the numbering by group (the value of the group field; a record without it is in the group of none). */
abstract class GroupNumbering(id: String, number: (Map[Option[BsonValue], Int], Option[BsonValue], Int) => Int)
  extends InfoStep[GroupNumbering.Info](GroupNumbering.Info())(deriveCodec):
  val stepType: ETLStepType = ETLStepType(id)
  def items(i: GroupNumbering.Info) = List(text("group", "Group Field", i.group), text("output", "Output", i.output),
    integer("start", "Start", i.start, negative = true), integer("step", "Step", i.step, negative = true))
  def flow(cxt: Builder.Context, i: GroupNumbering.Info): BsonFlow =
    _.mapAccumulate(Map.empty[Option[BsonValue], Int]) { (seen, doc) =>
      val key = GroupInserter.extract(i.group, doc)
      val k = number(seen, key, i.step)
      (seen.updated(key, k), Numbering.put(doc, i.output, i.start + k))
    }

object GroupNumbering:
  case class Info(group: String = "", output: String = "sequence", start: Int = 1, step: Int = 1)

/** Each group gets one number, in the order the groups first appear: start, start + step, ... */
object SequencePerGroup extends GroupNumbering("sequence.SequencePerGroup",
  (seen, key, step) => seen.getOrElse(key, seen.size * step))

/** The records are numbered within their group: each group counts start, start + step, ... on its own. */
object SequencePerRecordPerGroup extends GroupNumbering("sequence.SequencePerRecordPerGroup",
  (seen, key, step) => seen.get(key).fold(0)(_ + step))

/** Numbers the records round robin: start, start + 1, ... start + size - 1, then start again. */
object SequenceRoundRobin extends InfoStep[SequenceRoundRobin.Info](SequenceRoundRobin.Info())(deriveCodec):
  case class Info(output: String = "sequence", start: Int = 1, size: Int = 2)
  val stepType: ETLStepType = ETLStepType("sequence.SequenceRoundRobin")
  def items(i: Info) = List(text("output", "Output", i.output), integer("start", "Start", i.start, negative = true),
    integer("size", "Size", i.size))
  def flow(cxt: Builder.Context, i: Info): BsonFlow =
    _.zipWithIndex.map((doc, k) => Numbering.put(doc, i.output, i.start + (k % (i.size max 1)).toInt))

/**
 * Numbers the records from the integer value of field in the first record that has one: that record gets the value,
 * the next ones value + step, ... (an int64 when the value is one). Records before it pass unchanged.
 */
object SequenceFromField extends InfoStep[SequenceFromField.Info](SequenceFromField.Info())(deriveCodec):
  case class Info(field: String = "", output: String = "sequence", step: Int = 1)
  val stepType: ETLStepType = ETLStepType("sequence.SequenceFromField")
  def items(i: Info) = List(text("field", "Start Field", i.field), text("output", "Output", i.output),
    integer("step", "Step", i.step, negative = true))
  def flow(cxt: Builder.Context, i: Info): BsonFlow = _.mapAccumulate(Option.empty[BsonNumber]) { (next, doc) =>
    next.orElse(BsonETL.get(doc, i.field).collect { case n: (BsonInt32 | BsonInt64) => n }) match
      case Some(n: BsonInt32) => (Some(BsonInt32(n.getValue + i.step)), BsonETL.put(doc, i.output, n))
      case Some(n: BsonInt64) => (Some(BsonInt64(n.getValue + i.step)), BsonETL.put(doc, i.output, n))
      case _                  => (next, doc)
  }
