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
import monix.reactive.observables.GroupedObservable
import org.bson.{BsonNull, BsonNumber}

/**
 * Base of the steps that merge a numeric field over groups of records: the records are grouped by the values of
 * the group fields, and each group gives one record, those values with the merged field. Null and non-numeric values
 * are left out; a value of the wrong kind fails the stream.
 */
abstract class MergeOperation[R <: MergeOperation.MergeResult] extends PanelBuilder with LoggingHelper2:
  import MergeOperation.Info

  def initResult(go: GroupedObservable[ETLRecord, ETLRecord]): R
  def updateResult(n: FieldValue.Number, result: R): R
  def resultToBsonNumber(result: R): Option[BsonNumber]
  def buildRecordResult(info: Info, result: R): ETLRecord

  /** The double; a failure when it has overflowed (infinite, or not a number). */
  def testDouble(d: Double): Double =
    if d.isInfinite || d.isNaN then throw new ArithmeticException(s"float overflow ($d)") else d

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Info().asJson.deepMerge(step.json).as[Info].bimap(error(step, _), info => run(cxt)(info))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.groupBy(MergeOperation.key(info.groupFields)).mergeMap { go =>
      Observable.fromTask(go.foldLeftL(initResult(go)) { (result, doc) =>
        FieldValue.getBsonFieldValue(doc, info.field) match
          case n: FieldValue.Number => updateResult(n, result)
          case _                    => result
      }.map(buildRecordResult(info, _)))
    }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(
      PanelItem.text("field", "Field", info.field),
      PanelItem.textList("groupFields", "Group Fields", info.groupFields))))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

object MergeOperation:
  /** What a group has merged so far; key holds the group's values. */
  trait MergeResult:
    def key: ETLRecord

  final case class Info(field: String = "", groupFields: List[String] = Nil)

  /** The group fields' values of the record (null where missing). */
  def key(groupFields: List[String])(doc: ETLRecord): ETLRecord =
    groupFields.foldLeft(ETLRecord())((k, f) => BsonETL.put(k, f, BsonETL.get(doc, f).getOrElse(BsonNull())))
