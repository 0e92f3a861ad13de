/*
 * Runs MongoDB's dbStats command for each ETL record and adds the reply to that record, and
 * provides a panel to configure the step. The step's JSON decodes to Info, whose dbField names the
 * record field that holds a connection pool name. buildPanel and savePanel read and write that
 * same Info JSON.
 */
package ambience
package etl
package mongodb

import bson.BsonETL

import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._

import monix.eval.Task
import monix.reactive.Observable

import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import com.alvator.arch.LogMessage
import com.alvator.arch.LoggingHelper2
import org.bson.BsonString
import org.mongodb.scala.bson.BsonInt32

import cats.implicits._

object MongoDBStats extends PanelBuilder with LoggingHelper2 {

  final case class Info(dbField: String = "")

  val stepType: ETLStepType = ETLStepType("mongodb.DBStats")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError through error, and a success becomes the flow from
    // run.
    step.json.as[Info].bimap(error(step, _), run(cxt))

  val One = BsonInt32(1)

  def run(cxt: Builder.Context)(info: Info): BsonFlow =
    // mapEval handles one record at a time and keeps the stream's order.
    _.mapEval { getStats(cxt, info) }

  def getStats(cxt: Builder.Context, info: Info)(doc: ETLRecord): Task[ETLRecord] =
    // A missing field or a non-string value falls to the last case, which only logs a warning.
    BsonETL.get(doc, info.dbField) match {
      case Some(poolName: BsonString) => ConnectionPool.getPool(poolName.getValue) match {
        case Some(pool) =>
          // Only the first reply is used, and an empty reply logs a warning instead.
          Observable.fromReactivePublisher(
            pool.runCommand[ETLRecord](ETLRecord(("dbStats" -> One)))
          ).firstOptionL.flatMap {
            case Some(result) => Task(doc ++ result)
            case None =>
              cxt.logRecord(doc, LogMessage.Warn(s"No result available for ${ poolName.getValue }"))
          }
        case None =>
          cxt.logRecord(doc, LogMessage.Warn(s"No database ${ poolName.getValue } available"))
      }
      case _ => cxt.logRecord(doc, LogMessage.Warn(s"No string field ${ info.dbField } found"))
    }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // A step config that can't be decoded shows an empty field instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val poolField = PanelItem.text("dbField", "Database Field", info.dbField)

    Task.now(Panel(List(poolField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decode error comes back as its message, and a success replaces the step's JSON.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }
}
