/*
 * Builds an ETL step that runs deleteMany on one MongoDB collection in a named connection pool,
 * using an empty ETLRecord() as the filter. It also builds the editor panel that picks the pool
 * and the collection. build, buildPanel and savePanel all read or write the same Info JSON, so the
 * panel field names "pool" and "collection" must match Info's fields.
 */
package ambience.etl.mongodb

import ambience.etl._
import ambience.etl.serverui._
import ambience.panel.Panel
import cats.implicits._
import io.circe.generic.auto._
import com.alvator.arch.LogMessage
import com.alvator.mongodb.RichMongoCollection
import io.circe.Json
import io.circe.syntax._
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

object MongoDBDeleteAll extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("mongodb.DeleteAll")

  final case class Info(pool: String = "", collection: String = "")

  /**
   * Being lazy, the pool list is read once, on first use, so pools added later are not offered.
   */
  lazy val Choices: List[Panel.SelectChoice] =
    ConnectionPool.getPoolNames.toList.sorted.map(name => Panel.SelectChoice(name, Json.fromString(name)))

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decode failure becomes a BuildError; a valid Info becomes the delete flow.
    step.json.as[Info].bimap(err => error(step, err), info => run(cxt)(info))
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Unreadable JSON falls back to an empty Info, so getCollections returns Nil and no collection
    // names are suggested.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    for {
      cltns <- getCollections(info.pool)
    } yield {
      val poolField       = PanelItem.select("pool", "Database", Json.fromString(info.pool), Choices, inline = true)
      val collectionField = PanelItem.text("collection", "Collection", info.collection, cltns)
      Panel(List(poolField, collectionField))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task {
      results.as[Info].bimap(err => err.message, info => step.copy(json = info.asJson))
    }
  }

  private def getCollections(db: String): Task[List[String]] = {
    if (db.isEmpty)
      Task(Nil)
    else {
      for {
        set <- ConnectionPool.getCollectionNames(db)
      } yield for (s <- set.toList.sorted) yield s
    }
  }

  def run(cxt: Builder.Context)(info: Info): BsonFlow = OnceAction(cxt, doDeleteAll(cxt, info))

  def doDeleteAll(cxt: Builder.Context, info: Info): Task[Unit] = {
    // Wrapping getPool in Task defers the pool lookup until the flow runs, not when it is built.
    Task(ConnectionPool.getPool(info.pool)).flatMap {
      case Some(db) =>
        val cltn = new RichMongoCollection(db.getCollection[Document](info.collection))
        val task = for {
          _     <- cxt.logT(LogMessage.Info(s"Deleting ${info.collection}"))
          reply <- cltn.deleteManyT(ETLRecord())
          _     <- cxt.logT(LogMessage.Info(s"Deleting ${info.collection} complete (" +
                          s"${reply.getDeletedCount} records removed)"))
        } yield ()

        // log the failure, then rethrow it
        task.recoverWith { case ex: Throwable =>
          // Mapping to throw ex keeps the task failed with the original exception after the error
          // is logged.
          cxt.logT(LogMessage.ErrorEx(s"Error deleting ${info.collection}: $ex", ex)).map(_ => throw ex)
        }

      case None =>
        // A missing pool only logs a warning; the task succeeds without deleting anything.
        cxt.logT(LogMessage.Warn(s"MongoDB pool ${info.pool} not available"))
    }
  }
}
