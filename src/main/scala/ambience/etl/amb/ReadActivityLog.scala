/*
 * Streams LogActivities entries whose dates fall in a range taken from each incoming ETL record.
 * build decodes the step's JSON into Info, and the panel methods show and save the same two text
 * fields. run checks a privilege once, opens the collection, then queries it for each record.
 * buildFilter resolves both bounds from the record through getFilterValue, turns each present
 * bound into a comparison, and buildList combines them.
 */
package ambience.etl.amb

import ambience.etl.Builder.Context
import ambience.etl.{BsonFlow, _}
import ambience.etl.amb.FilterMode.getFilterValue
import ambience.etl.serverui._
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage._
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson._
import org.mongodb.scala.bson.BsonDocument
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.model.Filters

/** Reads entries from the LogActivities collection */
object ReadActivityLog extends PanelBuilder {

  /**
   * Both fields default to empty, so undecodable step JSON still renders a panel with blank
   * fields.
   */
  final case class Info(startField: String = "", endField: String = "")

  val stepType = ETLStepType("amb.ReadActivityLog")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decoding failure becomes a BuildError; on success the flow is run with the context and
    // decoded Info already applied.
    step.json.as[Info].bimap(err => error(step, err), info => run(cxt)(info))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val startField: Panel.Item = PanelItem.text("startField", "Start Field", info.startField)
    val endField: Panel.Item = PanelItem.text("endField", "End Field", info.endField)

    Task(Panel(List(startField, endField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // Without the privilege no query is made: the step yields an empty stream and logs an error
    // instead.
    if (!cxt.user.privileges.contains("mod-activity-log-viewer")) {
      cxt.logStart(Observable.empty, Error(s"User ${cxt.user.name} does not activity mod-audit-log-viewer privilege"))
    } else {
      val mongoDB = Elixir.get[MongoDB]

      val cltn = new RichMongoCollection(mongoDB.logs.getCollection("LogActivities"))

      // Each input record runs its own query, and the results are emitted in input order.
      from.flatMap {
        doc => run(cxt, info, cltn)(doc)
      }
    }

  def run(cxt: Context, info: Info, cltn: RichMongoCollection)(doc: ETLRecord): Observable[ETLRecord] =
    buildFilter(info, doc) match {
      case Right(filter) => Observable.fromTask(cxt.logT(Debug(s"Filter: ${filter.toBsonDocument().toJson()}"))).flatMap(_ => cltn.findO(filter).map(ret => ret))
      // An unusable bound logs the error and yields nothing for that record, while later records
      // are still processed.
      case Left(err) => Observable.fromTask(cxt.logT(err)).completed
    }

  def buildFilter(info: Info, doc: ETLRecord): Either[Error, Bson] =
    for {
      optStart <- getFilterValue(FilterMode(info.startField), doc)
      optEnd <- getFilterValue(FilterMode(info.endField), doc)
      // An absent bound adds no condition, so a start value alone gives one $gte filter, which
      // buildList returns unwrapped.
      optStartFilter <- optStart.map(v => buildFilter(info.startField, v, "$gte")).getOrElse(Right(scala.None))
      optEndFilter <- optEnd.map(v => buildFilter(info.endField, v, "$lte")).getOrElse(Right(scala.None))
      list <- Right(List(optStartFilter, optEndFilter).flatten)
    } yield buildList(list)

  // An empty list yields an empty document rather than Filters.empty()
  def buildList(list: List[Bson]): Bson =
    list match {
      // With neither bound, the empty document matches every entry.
      case Nil => BsonDocument()
      case head :: Nil => head
      case more => Filters.and(list: _*)
    }

  def buildFilter(name: String, bv: BsonValue, op: String): Either[Error, Option[Bson]] = bv match {
    // Strings are compared on when.date and datetimes on when.timestamp, so bounds of different
    // types constrain different fields.
    case s: BsonString => Right(Some(BsonDocument("when.date" -> BsonDocument(op -> s))))
    case d: BsonDateTime => Right(Some(BsonDocument("when.timestamp" -> BsonDocument(op -> d))))
    case _ => Left(Error(s"Field $name String or DateTime expected, got: $bv"))
  }
}
