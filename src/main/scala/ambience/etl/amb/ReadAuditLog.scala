/*
 * For each incoming record, queries the "LogAudit" collection in the logs database and emits the
 * matching audit entries, bounded by start and end values derived from that record. build decodes
 * the step's JSON into Info and passes it to run, while buildPanel and savePanel edit the two
 * field settings through a panel. run checks the user's privilege once, then builds a filter per
 * record through buildFilter and buildList before querying.
 */
package ambience
package etl
package amb

import cats.implicits._
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonDateTime, BsonString}
import org.mongodb.scala.bson.{BsonDocument, BsonValue}
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.model.Filters

import com.alvator.arch._
import com.alvator.mongodb._

import serverui._

import panel.Panel

object ReadAuditLog extends PanelBuilder {
  import FilterMode._

  val stepType = ETLStepType("amb.ReadAuditLog")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    for {
      info <- step.json.as[Info].leftMap(error(step))
    } yield run(cxt)(info)

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Falls back to empty fields when the JSON does not decode, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info("", ""))
    val startField = PanelItem.text("startField", "Start Field", info.startField)
    val endField = PanelItem.text("endField", "End Field", info.endField)

    Task(Panel(List(startField, endField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].leftMap(err => err.message).map(info => step.copy(json = info.asJson))
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Without this privilege the step emits no records and only logs an error.
    if (cxt.user.privileges.contains("mod-audit-log-viewer")) {
      val cltn = new RichMongoCollection(Elixir.get[MongoDB].logs.getCollection("LogAudit"))

      from.flatMap { doc =>
        buildFilter(info, doc) match {
          case Right(filter) =>
            for {
              _ <- Observable.fromTask(cxt.logT(LogMessage.Debug("Filter: " + filter.toBsonDocument.toJson)))
              ret <- cltn.findO(filter)
            } yield ret
          // A bad value for one record is logged and that record yields nothing, while later
          // records are still processed.
          case Left(err) => Observable.fromTask(cxt.logT(err)).ignoreElements
        }
      }
    } else {
      Observable.fromTask(cxt.logT(LogMessage.Error("User " + cxt.user.name + " does not have mod-audit-log-viewer privilege"))).ignoreElements
    }
  }

  def buildFilter(info: Info, doc: ETLRecord): Either[LogMessage, Bson] = {
    for {
      optStart <- getFilterValue(FilterMode(info.startField), doc)
      optEnd <- getFilterValue(FilterMode(info.endField), doc)
      // An absent bound contributes None, leaving that side of the range open.
      optStartFilter <- optStart.map(buildFilter(info.startField, _, "$gte")).getOrElse(Right(None))
      optEndFilter <- optEnd.map(buildFilter(info.endField, _, "$lte")).getOrElse(Right(None))
      list <- Right(List(optStartFilter, optEndFilter).flatten)
    } yield buildList(list)
  }

  /**
   * An empty list gives an empty document, which matches every entry, and one filter is used as
   * is.
   */
  def buildList(list: List[Bson]): Bson = {
    list match {
      case Nil => BsonDocument()
      case head :: Nil => head
      case _ => Filters.and(list:_*)
    }
  }

  /**
   * A string bound compares against when.date and a datetime against when.timestamp, so a start
   * DateTime d becomes {"when.timestamp": {"$gte": d}}.
   */
  def buildFilter(name: String, bv: BsonValue, op: String): Either[LogMessage, Option[Bson]] = bv match {
    case s: BsonString => Right(Some(BsonDocument("when.date" -> BsonDocument(op -> s))))
    case d: BsonDateTime => Right(Some(BsonDocument("when.timestamp" -> BsonDocument(op -> d))))
    case bv => Left(LogMessage.Error("Field " + name + " String or DateTime expected, got: " + bv))
  }

  final case class Info(startField: String = "", endField: String = "")
}
