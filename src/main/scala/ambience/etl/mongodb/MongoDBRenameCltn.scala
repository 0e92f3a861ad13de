/*
 * Renames a MongoDB collection within its own database once the upstream stream has finished, then
 * emits one record marked as renamed. build decodes the step JSON into Info and hands it to run,
 * which defers to doRename. doRename looks up the pool, logs the rename, and on failure logs
 * before rethrowing. buildPanel and savePanel convert between Info and an editor panel, filling
 * pool choices and collection suggestions from ConnectionPool.
 */
package ambience.etl.mongodb

import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelBuilder.{Context => PBCxt}
import ambience.etl.serverui.PanelItem._
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.implicits._
import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.{ErrorEx, Warn}
import com.alvator.mongodb.RichMongoCollection
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.MongoNamespace
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.RenameCollectionOptions

object MongoDBRenameCltn extends PanelBuilder {

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure goes to the left side through error(step); success yields the flow.
    step.json.as[Info].bimap(error(step), run(cxt))

  // Waits for the upstream to complete, then renames and emits a single result record
  def run(cxt: Context)(info: Info): BsonFlow = { obs =>
    // completedL drops every upstream element, so the rename starts only after the stream ends; if
    // it fails, the flow errors and emits nothing.
    Observable.fromTask(obs.completedL.flatMap(_ => doRename(cxt, info))).map { _ =>
      ETLRecord("renamed" -> BsonBoolean(true))
    }
  }

  def doRename(cxt: Context, info: Info): Task[Unit] =
    // Wrapping the lookup in Task defers it to run time rather than build time.
    Task(ConnectionPool.getPool(info.pool)).flatMap {
      case None     =>
        cxt.logT(Warn("MongoDB pool " + info.pool + " not available")).flatMap { _ =>
          // A missing pool is logged as a warning and then fails the task.
          Task.raiseError[Unit](new IllegalStateException("MongoDB pool " + info.pool + " not available"))
        }
      case Some(db) =>
        val cltn = new RichMongoCollection(db.getCollection[Document](info.from))
        // The target keeps the source's database name, so only the collection name changes.
        val newNamespace = MongoNamespace(cltn.cltn.namespace.getDatabaseName, info.to)
        // With dropTarget false, the server rejects the rename when a collection named to already
        // exists.
        val options = RenameCollectionOptions().dropTarget(info.dropTarget)
        cxt.logT(LogMessage.Info("Renaming " + info.from + " => " + info.to)).flatMap { _ =>
          Observable.fromReactivePublisher(cltn.cltn.renameCollection(newNamespace, options))
            .completedL
            .map(_ => ())
        }.recoverWith {
          case ex: Throwable =>
            // The error is logged first, then rethrown inside map so the task still fails.
            cxt.logT(ErrorEx(s"Error renaming ${info.from} => ${info.to}: $ex", ex)).map(_ => throw ex)
        }
    }

  def buildPanel(cxt: PBCxt, step: ETLStep): Task[Panel] = {

    // Missing or malformed JSON falls back to an all-empty Info, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    getCollections(info.pool).map { cltns =>
      val poolField = select("pool", "Database", Json.fromString(info.pool), Choices, true)
      val fromField = text("from", "From Collection", info.from, cltns)
      val toField = text("to", "To Collection", info.to, cltns)
      val dropField = checkbox("dropTarget", "Drop Target", info.dropTarget)
      Panel(List(poolField, fromField, toField, dropField))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  private def getCollections(db: String): Task[List[String]] =
    // An empty pool name skips the lookup and offers no suggestions.
    if (db.isEmpty) Task(Nil)
    else ConnectionPool.getCollectionNames(db).map(_.toList.sorted)

  // Step definition -------------------------------------------------------------

  final case class Info(pool: String = "", from: String = "", to: String = "", dropTarget: Boolean = false)

  // Panel builder config --------------------------------------------------------

  val stepType = ETLStepType("mongodb.RenameCltn")

  /**
   * Being lazy, pool names are read on first use and cached, so pools added later are not listed.
   */
  lazy val Choices: List[SelectChoice] =
    ConnectionPool.getPoolNames.toList.sorted.map(name => SelectChoice(name, Json.fromString(name)))
}
