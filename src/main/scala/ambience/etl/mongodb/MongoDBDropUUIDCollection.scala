/*
 * Drops a MongoDB collection whose name comes from a field of each BSON document in a flow. Each
 * document is emitted unchanged after the drop or after a warning. The step's JSON decodes to
 * Info, which names the connection pool and the field to read. The build method turns Info into
 * the flow, and the panel methods show and save the same Info as an editing form.
 */
package ambience.etl.mongodb

import ambience.arch.Arch
import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.{ErrorEx, Warn}
import com.alvator.mongodb.RichMongoCollection
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString
import org.mongodb.scala.Document

/* Expects a collection field containing a UUID string. Drops the collection with that name */
object MongoDBDropUUIDCollection extends PanelBuilder {

  val stepType: ETLStepType = ETLStepType("mongodb.DropUUIDCollection")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError; on success, run is partially applied with the context
    // to give the flow.
    step.json.as[Info].bimap(error(step), run(cxt))

  def run(cxt: Context)(info: Info): BsonFlow =
    _.flatMap { doc =>

      def warn(msg: String) = Observable.fromTask(cxt.logT(Warn(msg)))

      // A missing field, a non-string value or a non-UUID string only logs a warning and still
      // emits the document, so bad input does not halt the flow.
      BsonETL.get(doc, info.collectionField) match {
        case Some(s: BsonString) =>
          val uuid = s.getValue
          if (Arch.isUUID(uuid))
            Observable.fromTask(doDrop(cxt, info, uuid).map(_ => doc))
          else
            warn(s"${info.collectionField} contains $uuid. A UUID string is expected").map(_ => doc)
        case Some(x) => warn(s"${info.collectionField} contains $x. A string is expected").map(_ => doc)
        case None    => warn(s"${info.collectionField} does not exist").map(_ => doc)
      }
    }

  def doDrop(cxt: Context, info: Info, collection: String): Task[Unit] =
    // The pool lookup is wrapped in Task, so it happens per document when the task runs; an
    // unknown pool only warns.
    Task(ConnectionPool.getPool(info.pool)).flatMap {
      case Some(db) =>
        val cltn = new RichMongoCollection(db.getCollection(collection))

        val task = for {
          _ <- cltn.dropT()
          _ <- cxt.logT(LogMessage.Info(s"Collection $collection dropped"))
        } yield ()

        // log the failure, then rethrow it
        task.recoverWith {
          case ex: Throwable =>
            // Rethrowing after logging fails the Task, so the error propagates to the Observable.
            cxt.logT(ErrorEx(s"Error dropping $collection: $ex", ex)).map(_ => throw ex)
        }

      case None => cxt.logT(Warn(s"MongoDB pool ${info.pool} not available"))
    }

  /**
   * Being lazy, the list is fixed at first use; pools added later are not offered.
   */
  lazy val Choices: List[Panel.SelectChoice] =
    ConnectionPool.getPoolNames.toList.sorted.map(name => Panel.SelectChoice(name, Json.fromString(name)))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {

    // Missing or invalid step JSON falls back to empty defaults, so the panel still renders.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val poolField = PanelItem.select("pool", "Database", Json.fromString(info.pool), Choices)
    val collectionField = PanelItem.text("collectionField", "Collection Field", info.collectionField)

    Task(Panel(List(poolField, collectionField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // Decode errors are reduced to their message; on success the step's JSON is replaced by the
    // re-encoded Info.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  final case class Info(pool: String = "", collectionField: String = "")
}
