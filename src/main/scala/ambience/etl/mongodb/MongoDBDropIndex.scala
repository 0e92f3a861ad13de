/*
 * Defines an ETL step that drops one index from a collection in a named MongoDB pool, and the
 * panel that edits its settings. The step's JSON is decoded into Info; build then wraps the drop
 * in a OnceAction. The drop lists the collection's existing indexes and calls dropIndex only if
 * one of their key documents equals the configured index JSON. The panel reads and writes the same
 * Info shape, offering pool names and that pool's collection names as choices.
 */
package ambience.etl.mongodb

import ambience.etl.mongodb.ConnectionPool._
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem
import ambience.etl._
import ambience.panel.Panel.SelectChoice
import cats.implicits._
import com.alvator.arch._
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import org.mongodb.scala._
import org.mongodb.scala.bson.{BsonDocument, BsonValue}

import scala.concurrent.{ExecutionContext, Future}

object MongoDBDropIndex extends PanelBuilder with LoggingHelper2 {
  implicit val exeCxt: ExecutionContext = Elixir.get[SystemConfig].exeCxt

  final case class Info(pool: String = "", collection: String = "", index: Json = EmptyJsonObject)

  val stepType: ETLStepType = ETLStepType("mongodb.DropIndex")

  /**
   * Lazy, so pool names are read once on first use and then kept in sorted order for the dropdown.
   */
  lazy val Choices: List[SelectChoice] = getPoolNames.toList.sorted
    .map(name => SelectChoice(name, Json.fromString(name)))

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json
      .as[Info]
      .bimap(err => error(step, err), run(cxt))

  def run(cxt: Builder.Context)(info: Info): BsonFlow =
    OnceAction(cxt, doDropIndex(cxt, info))

  // Drops the index only when the collection has an index with the same key document
  def doDropIndex(cxt: Builder.Context, info: Info): Task[Unit] = getPool(info.pool) match {
    case Some(db) =>
      val cltn = db.getCollection(info.collection)

      Task.fromFuture {
        cltn.listIndexes().toFuture().flatMap { l =>
          val indexDoc = BsonDocument(ETLRecord(info.index.noSpaces))
          // The configured JSON must equal the whole "key" subdocument: {"a":1} does not match an
          // index keyed {"a":1,"b":1}.
          val found = l.find(doc => getKeyValue(BsonDocument(doc)) contains indexDoc)
          if (found.isDefined) {
            cltn.dropIndex(ETLRecord(info.index.asJson.noSpaces)).toFuture().map(_ => ())
          } else {
            Future.successful(())
          }
        }
      }
    case None =>
      // No drop is attempted; the step's task is just this warning log.
      cxt.logT(LogMessage.Warn("MongoDB pool " + info.pool + " not available"))
  }

  def getKeyValue(doc: BsonDocument): Option[BsonValue] =
    // Index entries without a "key" field give None and so never match.
    if (doc.containsKey("key")) Some(doc.get("key")) else None

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[ambience.panel.Panel] = {
    // Step JSON that cannot be decoded falls back to an empty Info, so the panel still opens with
    // blank fields.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    getCollections(info.pool).map { cltns =>
      val poolField       = PanelItem.select("pool", "Database", Json.fromString(info.pool), Choices, true)
      val collectionField = PanelItem.text("collection", "Collection", info.collection, cltns)
      val indexField = PanelItem
        .jsonEditor("index", "Index JSON", info.index, 10)
      ambience.panel.Panel(List(poolField, collectionField, indexField))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json) = Task {
    results
      .as[Info]
      .bimap(_.message, info => step.copy(json = info.asJson))
  }

  private def getCollections(db: String): Task[List[String]] =
    // With no pool chosen there is nothing to query, so no collection suggestions are offered.
    if (db.isEmpty)
      Task(List.empty[String])
    else
      for {
        set <- getCollectionNames(db)
      } yield set.toList.sorted
}
