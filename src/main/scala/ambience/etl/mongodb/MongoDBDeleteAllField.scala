/*
 * For each BSON document in the flow, this step reads a string field that names a collection, runs
 * deleteManyT on that collection in the configured MongoDB pool, and passes the document on
 * unchanged. build decodes the step JSON into Info and turns it into a flow through run, which
 * calls doDeleteAll for each document. buildPanel and savePanel read and write the same Info JSON
 * for the server UI form.
 */
package ambience.etl.mongodb

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelBuilder.{Context => PanelBuilderContext}
import ambience.etl.serverui.PanelItem._
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.implicits._
import com.alvator.mongodb.RichMongoCollection
import io.circe.generic.auto._
import io.circe.Json
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.{None => _, _}

object MongoDBDeleteAllField extends PanelBuilder {

  val stepType: ETLStepType = ETLStepType("mongodb.DeleteAllField")

  final case class Info(pool: String = "", collectionField: String = "")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = step.json
    // A decode failure becomes a BuildError through error(step); a success becomes the flow.
    json.as[Info].bimap(error(step), run(cxt))
  }

  def run(cxt: Context)(info: Info): BsonFlow =
    // Monix flatMap concatenates, so deletes run one at a time in input order, each emitting the
    // original doc once its Task completes.
    _.flatMap(
      doc =>
        BsonETL.get(doc, info.collectionField) match {
          case Some(s: BsonString) =>
            Observable.fromTask(doDeleteAll(cxt, info, s.getValue).map(_ => doc))

          // A non-string value only logs at Debug; no delete happens and the document still flows
          // on.
          case Some(x) =>
            Observable
              .fromTask(cxt.logT(Debug(s"${info.collectionField} contains $x. A string is expected")))
              .map(_ => doc)

          case None =>
            Observable.fromTask(cxt.logT(Debug(s"${info.collectionField} does not exist"))).map(_ => doc)
      }
    )

  def doDeleteAll(cxt: Context, info: Info, collection: String): Task[Unit] =
    // The pool lookup sits inside the Task, so it runs per document at execution time rather than
    // at build.
    Task(ConnectionPool.getPool(info.pool)).flatMap {
      case Some(db) =>
        val cltn = new RichMongoCollection(db.getCollection[Document](collection))
        val task = for {
          _     <- cxt.logT(LogMessage.Info(s"Deleting $collection"))
          reply <- cltn.deleteManyT(ETLRecord())
          _     <- cxt.logT(LogMessage.Info(s"Deleting $collection complete (${reply.getDeletedCount} records removed"))
        } yield ()
        // log the failure, then fail with the original error
        task.recoverWith {
          case ex =>
            cxt
              .logT(ErrorEx(s"Error deleting $collection: $ex", ex))
              .map(_ => throw ex)
        }

      // A missing pool only warns and completes, so the flow does not fail.
      case None => cxt.logT(Warn(s"MongoDB pool ${info.pool} not available"))
    }

  /**
   * Being lazy, pool names are read once on first use; pools registered later never appear in the
   * list.
   */
  lazy val Choices: List[SelectChoice] =
    ConnectionPool.getPoolNames.toList.sorted.map(name => SelectChoice(name, Json.fromString(name)))

  override def buildPanel(cxt: PanelBuilderContext, step: ETLStep): Task[Panel] = {
    val json = step.json
    // Unreadable step JSON falls back to empty defaults, so the panel still renders.
    val info = json.as[Info].toOption.getOrElse(Info())
    val poolField =
      select("pool", "Database", Json.fromString(info.pool), Choices)
    val collectionField =
      text("collectionField", "Collection Field", info.collectionField)
    Task(Panel(List(poolField, collectionField)))
  }

  override def savePanel(cxt: PanelBuilderContext,
             step: ETLStep,
             results: Json): Task[Either[String, ETLStep]] =
    Task {
      // Success replaces the whole step JSON with the re-encoded Info, dropping any other keys.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

}
