/*
 * Streams log entries out of the MongoDB "LogEvents" collection, running one query per incoming
 * record, and also supplies an edit panel for the step's Info settings. build decodes Info and
 * returns run partially applied. run checks the privilege, then for each record turns the start
 * and end field values into a time range plus a minimum level. Records whose values can't be
 * turned into a filter are logged and produce no output.
 */
package ambience
package etl
package amb

import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import cats.implicits._
import com.alvator.arch.{Elixir, LogMessage}
import com.alvator.arch.LogMessage.{Debug, Error}
import com.alvator.mongodb.RichMongoCollection
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json

import org.bson.{BsonDateTime, BsonString, BsonValue}
import org.mongodb.scala.bson.{BsonDocument, BsonInt32}
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.model.Filters.and

import monix.eval.Task
import monix.reactive.Observable

object ReadEventLog extends PanelBuilder {

  val stepType = ETLStepType("amb.ReadEventLog")

  final case class Info(
    startField: String = "",
    endField: String = "",
    level: Int = LogLevel.INFO_INT
  )

  /**
   * A decoding failure becomes a BuildError through error(step); success yields a flow that waits
   * for its input Observable.
   */
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step
      .json
      .as[Info]
      .bimap(error(step), info => run(cxt)(info))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[ambience.panel.Panel] = {
    import ambience.panel.Panel

    // Undecodable json falls back to Info defaults, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val startField = PanelItem.text("startField" , "Start Field", info.startField)
    val endField   = PanelItem.text("endField"   , "End Field"  , info.endField  )
    val levelField = PanelItem.select("level"    , "Min. Level" , Json.fromInt(info.level), LogLevel.LevelChoices)
    Task(Panel(startField :: endField :: levelField :: Nil))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A failure returns the decoder's message; success replaces the step's json with the
      // re-encoded Info.
      results
        .as[Info]
        .bimap(_.message, info => step.copy(json = info.asJson))
    }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Without the privilege the input is never read: one error is logged and the stream completes
    // empty.
    if (cxt.user.privileges contains "mod-events-log-viewer") {
      val cltn = new RichMongoCollection(
        Elixir.get[com.alvator.mongodb.MongoDB].logs.getCollection("LogEvents")
      )

      for {
        doc <- from
        filter <- buildFilter(info, doc) match {
          case Right(filter) =>
            // >> logs the filter before the query runs.
            Observable.fromTask(cxt.logT(Debug("Filter: " + filter.toBsonDocument.toJson))) >> cltn.findO(filter)
          case Left(err) =>
            // A bad record logs its error and adds nothing, so later records are still queried.
            Observable.fromTask(cxt.logT(err)).ignoreElements
        }
      } yield filter
    } else {
      Observable.fromTask(cxt.logT(Error(s"User ${cxt.user.name} does not have mod-events-log-viewer privilege"))).ignoreElements
    }
  }

  def buildFilter(info: Info, doc: ETLRecord): Either[LogMessage, Bson] =
    for {
      optStart <- FilterMode.getFilterValue(FilterMode(info.startField), doc)
      optEnd <- FilterMode.getFilterValue(FilterMode(info.endField), doc)
      // Opt[Opt[Filter]]
      optStart <- optStart.map(v => buildFilter(info.startField, v, "$gte")).getOrElse(Right(None))
      optEnd <- optEnd.map(v => buildFilter(info.endField, v, "$lte")).getOrElse(Right(None))
    } yield {
      val level = BsonDocument("levelId" -> BsonDocument("$gte" -> BsonInt32(info.level)))
      // With only a string start s this gives and(when.date $gte s, levelId $gte level), since the
      // level bound is always included.
      and((optStart :: optEnd :: Some(level) :: Nil).flatten: _*)
    }

  def buildFilter(name: String, bv: BsonValue, op: String): Either[LogMessage, Option[Bson]] =
    bv match {
      case bs: BsonString =>
        Right(Some(BsonDocument("when.date" -> BsonDocument(op -> bs))))
      case dt: BsonDateTime =>
        Right(Some(BsonDocument("when.timestamp" -> BsonDocument(op -> dt))))
      // Any other BSON type fails the whole filter for that record.
      case x =>
        Left(Error(s"Field $name String or DateTime expected, got: $x"))
    }

}
