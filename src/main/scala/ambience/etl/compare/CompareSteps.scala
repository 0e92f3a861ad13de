package ambience
package etl
package compare

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem.*
import ambience.panel.Panel
import com.alvator.arch.LogMessage
import com.alvator.bson.Ordering
import io.circe.Json
import io.circe.generic.semiauto.deriveCodec
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonArray, BsonBoolean, BsonType}

/** Whether the array field holds the value of valueField (false when either is missing); blank resultField: no-op. */
object ArrayContainsField extends InfoStep[ArrayContainsField.Info](ArrayContainsField.Info())(deriveCodec):
  case class Info(arrayField: String = "", valueField: String = "", resultField: String = "result")
  val stepType: ETLStepType = ETLStepType("compare.ArrayContainsField")
  def items(i: Info) = List(text("arrayField", "Array Field", i.arrayField), text("valueField", "Value Field", i.valueField),
    text("resultField", "Result Field", i.resultField))
  def flow(cxt: Builder.Context, i: Info) = from =>
    if i.resultField.isEmpty then from
    else from.map { doc =>
      val found = for
        array <- BsonETL.get(doc, i.arrayField).collect { case a: BsonArray => a }
        value <- BsonETL.get(doc, i.valueField)
      yield array.contains(value)
      BsonETL.put(doc, i.resultField, BsonBoolean(found.getOrElse(false)))
    }

/** Base of TopX and BottomX: the x records with the highest (lowest) field values, in that order; records without
 *  the field are dropped. */
abstract class RankStep(id: String, highest: Boolean) extends InfoStep[RankStep.Info](RankStep.Info())(deriveCodec):
  val stepType: ETLStepType = ETLStepType(id)
  def items(i: RankStep.Info) = List(text("field", "Field", i.field), integer("x", "X", i.x))
  def flow(cxt: Builder.Context, i: RankStep.Info) = from =>
    Observable.fromTask(from.toListL).flatMap { docs =>
      val ranked = docs.flatMap(d => BsonETL.get(d, i.field).map(_ -> d)).sortWith { case ((a, _), (b, _)) =>
        if highest then Ordering.compare(a, b) > 0 else Ordering.compare(a, b) < 0
      }
      Observable.fromIterable(ranked.take(i.x).map(_._2))
    }

object RankStep:
  case class Info(field: String = "", x: Int = 10)

object TopX extends RankStep("compare.TopX", true)
object BottomX extends RankStep("compare.BottomX", false)

/** Whether the field's BSON type is the given one (a BsonType name, e.g. STRING, INT32); false when it is missing. */
object CompareType extends InfoStep[CompareType.Info](CompareType.Info())(deriveCodec):
  case class Info(field: String = "", bsonType: String = "STRING", resultField: String = "result")
  val stepType: ETLStepType = ETLStepType("compare.CompareType")
  private val choices = BsonType.values.toList.map(t => Panel.SelectChoice(t.name, Json.fromString(t.name)))
  def items(i: Info) = List(text("field", "Field", i.field),
    select("bsonType", "Type", Json.fromString(i.bsonType), choices), text("resultField", "Result Field", i.resultField))
  def flow(cxt: Builder.Context, i: Info) = from =>
    if i.resultField.isEmpty then from
    else from.map(doc =>
      BsonETL.put(doc, i.resultField, BsonBoolean(BsonETL.get(doc, i.field).exists(_.getBsonType.name == i.bsonType))))

/** The rules chain is chosen in the step. */
object RulesCheckChain extends InfoStep[RulesCheckChain.Info](RulesCheckChain.Info())(deriveCodec):
  case class Info(chain: String = "", resultField: String = "result")
  val stepType: ETLStepType = ETLStepType("compare.RulesCheckChain")
  def items(i: Info) = List(text("chain", "Rules Chain", i.chain), text("resultField", "Result Field", i.resultField))
  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    val i = read(step.json).getOrElse(default)
    Helpers.getChainChoices(cxt.user, cxt.chainSetId).map(choices => Panel(List(
      select("chain", "Rules Chain", Json.fromString(i.chain), choices), text("resultField", "Result Field", i.resultField))))
  def flow(cxt: Builder.Context, i: Info) = _.flatMap(RulesCheck.check(cxt, i.chain, i.resultField))

/** The rules chain is named by a field of each record; a record without that string field passes unchanged. */
object RulesCheckField extends InfoStep[RulesCheckField.Info](RulesCheckField.Info())(deriveCodec):
  case class Info(chainField: String = "", resultField: String = "result")
  val stepType: ETLStepType = ETLStepType("compare.RulesCheckField")
  def items(i: Info) = List(text("chainField", "Rules Chain Field", i.chainField), text("resultField", "Result Field", i.resultField))
  def flow(cxt: Builder.Context, i: Info) = _.flatMap(doc => BsonETL.getString(doc, i.chainField)
    .fold(Observable.now(doc))(chain => RulesCheck.check(cxt, chain.getValue, i.resultField)(doc)))

/**
 * The rules checks: each record is run alone through a rules chain of the chain set; it passes the rules
 * (resultField true) when the chain gives back at least one record. The record itself goes on with the result.
 * A chain that cannot be built is logged and the record gets false.
 */
object RulesCheck:
  def check(cxt: Builder.Context, chain: String, resultField: String)(doc: ETLRecord): Observable[ETLRecord] =
    def result(ok: Boolean) = BsonETL.put(doc, resultField, BsonBoolean(ok))
    cxt.buildChain(chain) match
      case Right(flow) => Observable.fromTask(flow(Observable.now(doc)).nonEmptyL.map(result))
      case Left(err)   => Observable.fromTask(cxt.logRecord(result(false), LogMessage.Error(s"Invalid rules chain: $chain $err")))
