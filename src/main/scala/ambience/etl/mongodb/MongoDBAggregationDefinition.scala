/*
 * Defines a MongoDB aggregation ETL step, read from and written to step JSON, and a settings panel
 * for editing it. build decodes the step JSON and yields a flow that combines a record made from
 * the definition's own JSON with each input record. buildPanel decodes the current definition,
 * loads collection names for its pool, and shows pool, collection and pipeline fields. savePanel
 * decodes the form through Intermediate, turns the pipeline back into a string and keeps the
 * earlier collation.
 */
package ambience
package etl
package mongodb
import io.circe.Json
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice

import ambience.etl.serverui.PanelBuilder
import cats.implicits._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

/**
 * The pipeline is kept as a JSON string, "[]" by default; collation has no panel field and is only
 * carried over on save.
 */
case class MongoDBAggregationDefinition(pool: String = "", collection: String = "", aggregation: String = "[]",
                                        collation: Option[CollationSpec] = None)

object MongoDBAggregationDefinition extends PanelBuilder {
  val stepType = ETLStepType("mongodb.AggregationDefinition")

  /**
   * Being lazy, the pool names are read once on first use.
   */
  lazy val Choices: List[SelectChoice] = ConnectionPool.getPoolNames.toList.sorted.map(name => SelectChoice(name, Json.fromString(name)))

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[MongoDBAggregationDefinition]
      .bimap(error(step), mDef => { (from: Observable[ETLRecord]) =>
        run(mDef)(from)
      })

  // Merges each record into a record built from the definition's JSON
  def run(mDef: MongoDBAggregationDefinition)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.map(doc => ETLRecord(mDef.asJson.noSpaces) ++ doc)

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    import ambience.etl.serverui.PanelItem._
    import io.circe.parser.parse

    // Missing or undecodable step JSON falls back to the all-empty defaults, so the panel still
    // opens.
    val mDef = step.json.as[MongoDBAggregationDefinition].toOption.getOrElse(MongoDBAggregationDefinition())

    getCollections(mDef.pool).map { cltns =>
      val poolField = select(
        id = "pool",
        label = "Database",
        value = Json.fromString(mDef.pool),
        choices = Choices,
        required = true
      )
      val collectionField = select(
        id = "collection",
        label = "Collection",
        value = Json.fromString(mDef.collection),
        choices = cltns
      )
      val aggregationField = jsonEditor(
        id = "aggregation",
        label = "Aggregation Pipeline",
        value = parse(mDef.aggregation).toOption.getOrElse(EmptyJsonArray),
        rows = 18
      )

      Panel(
        items = List(
          poolField,
          collectionField,
          aggregationField
        )
      )
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Intermediate]
        .bimap(
          err => err.message,
          info => {
            // Collation is read back from the step's earlier JSON; if that fails to decode, it
            // becomes None.
            val definition = fix(info).copy(collation = step.json.as[MongoDBAggregationDefinition].toOption.flatMap(_.collation))
            val json = definition.asJson

            step.copy(json = json)
          }
        )
    }

  private def getCollections(db: String): Task[List[SelectChoice]] =
    // An empty pool name gives no collection choices and skips the lookup.
    if (db.isEmpty)
      Task(Nil)
    else
      ConnectionPool.getCollectionNames(db).map { set =>
        set.toList.sorted.map(s => SelectChoice(s, Json.fromString(s)))
      }

  private def fix(intermediate: Intermediate): MongoDBAggregationDefinition = {
    import intermediate._
    // noSpaces stores the edited pipeline compactly, e.g. [ {"$match": {}} ] becomes
    // [{"$match":{}}].
    MongoDBAggregationDefinition(pool, collection, aggregation.noSpaces)
  }

  /**
   * Matches the form results, where the pipeline arrives as JSON, not as a string.
   */
  case class Intermediate(pool: String, collection: String, aggregation: Json)
}
