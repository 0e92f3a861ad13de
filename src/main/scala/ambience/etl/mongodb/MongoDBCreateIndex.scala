/*
 * Builds an ETL step that creates one MongoDB index, plus the settings panel that edits it.
 * `build` decodes the step JSON into `Info` and wraps `doCreateIndex` in `OnceAction`.
 * `doCreateIndex` looks up the named connection pool and creates the index on the named
 * collection. The panel side loads the chosen pool's collection names as suggestions, and
 * `savePanel` decodes the edited fields back into the step JSON.
 */
package ambience.etl.mongodb

import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl._
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.mongodb.RichMongoCollection
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task

object MongoDBCreateIndex extends PanelBuilder with LoggingHelper2 {

  final case class Info(
        pool: String = ""
      , collection: String = ""
      , index: Json = EmptyJsonObject
      , options: Json = EmptyJsonObject
      )

  override
  val stepType = ETLStepType("mongodb.CreateIndex")

  override
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a `BuildError` through `error(step)`, so the flow is only built
    // from a fully decoded `Info`.
    step.json.as[Info]
      .left.map(error(step))
      .map(run(cxt))

  def run(cxt: Context)(info: Info): BsonFlow =
    OnceAction(cxt, doCreateIndex(cxt, info))

  def doCreateIndex(cxt: Context, info: Info): Task[Unit] =
    ConnectionPool.getPool(info.pool) match {
      case Some(db)   =>
            val cltn = new RichMongoCollection(db.getCollection(info.collection))
            val opts = MongoDBIndexOptions(info.options)

            // The index spec is sent as compact JSON wrapped in `ETLRecord`, and the driver's
            // result is dropped with `void`.
            cltn.createIndexT(ETLRecord(info.index.asJson.noSpaces), opts).void

      // An unknown pool does not fail the task; it only logs a warning, and no index is created.
      case None       => cxt.logT(LogMessage.Warn(s"MongoDB pool ${info.pool} not available"))
    }

/*
 *  Panel builder
 */

  lazy
  val Choices: List[SelectChoice] =
    // Because this value is lazy, it is computed on first access and reused afterwards, so the
    // list of pool names stays fixed from then on.
    ConnectionPool.getPoolNames.toList.sorted.map(s => SelectChoice(s, Json.fromString(s)))

  override
  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If the step JSON does not decode, the panel opens with an empty `Info` rather than failing.
    val info = step.json.as[Info] getOrElse Info()

    getCollections(info.pool) map { cltns =>
      val fields =
        List(
          PanelItem.select("pool"      , "Database"      , Json.fromString(info.pool), Choices, refresh = true)
        , PanelItem.text("collection"  , "Collection"    , info.collection, cltns)
        , PanelItem.jsonEditor("index" , "Index JSON"    , info.index, rows = 10)
        , PanelItem.jsonEditor("options", "Options"       , info.options, rows = 10)
        )
      Panel(fields)
    }
  }

  override
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure returns its message as `Left`; on success only the step's `json` is
      // replaced.
      results.as[Info]
        .left .map  (_.message)
        .map  (info => step.copy(json = info.asJson))
    }

  private
  def getCollections(db: String): Task[List[String]] =
    // An empty pool name skips the lookup, so a new step gets no collection suggestions.
    if (db.isEmpty) Task(Nil)
    else ConnectionPool.getCollectionNames(db) map (_.toList.sorted)
}
