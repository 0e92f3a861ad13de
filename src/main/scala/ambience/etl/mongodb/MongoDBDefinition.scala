/*
 * Describes a MongoDB step by its pool, collection, query text, base JSON and optional collation.
 * build decodes the step's JSON into this definition and returns a flow that joins each record
 * with the definition's own fields. buildPanel and savePanel turn the same definition into an
 * editing form and back, taking database and collection choices from ConnectionPool.
 */
package ambience
package etl
package mongodb

import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonDocument
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel

final case class MongoDBDefinition(
    pool: String = "",
    collection: String = "",
    query: String = "",
    base: Json = EmptyJsonObject,
    collation: Option[CollationSpec] = None
)

object MongoDBDefinition extends PanelBuilder {

  val stepType: ETLStepType = ETLStepType("mongodb.Definition")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decode failure becomes a BuildError for this step; on success the decoded definition is
    // captured once and reused for every record.
    step.json
      .as[MongoDBDefinition]
      .bimap(err => error(step, err), mDef => (from: Observable[ETLRecord]) => run(mDef)(from))
  }

  // Merges each incoming record over a record built from the definition itself
  def run(mDef: MongoDBDefinition)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    from.map(doc => ETLRecord(mDef.asJson.noSpaces) ++ doc)
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or malformed step JSON falls back to all defaults, whose empty pool yields no
    // collection choices.
    val mDef = step.json.as[MongoDBDefinition].toOption.getOrElse(MongoDBDefinition())
    for {
      cltns <- getCollections(mDef.pool)
    } yield {
      val poolField       = PanelItem.select("pool", "Database", Json.fromString(mDef.pool), Choices, true)
      val collectionField = PanelItem.select("collection", "Collection", Json.fromString(mDef.collection), cltns)
      val queryField      = PanelItem.textArea("query", "Query", mDef.query, 10)
      val baseField       = PanelItem.jsonEditor("base", "Base JSON", mDef.base, 10)

      Panel(List(poolField, collectionField, queryField, baseField))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task {
      results
        .as[MongoDBDefinition]
        .bimap(err => err.message, info => step.copy(json = info.copy(
          collation = step.json.as[MongoDBDefinition].toOption.flatMap(_.collation)).asJson))
    }
  }

  def getCollections(db: String): Task[List[Panel.SelectChoice]] = {
    // An empty pool name skips the pool lookup entirely.
    if (db.isEmpty) {
      Task(List.empty[Panel.SelectChoice])
    }
    else {
      for {
        set <- ConnectionPool.getCollectionNames(db)
      } yield {
        set.toList.sorted.map { name => Panel.SelectChoice(name, Json.fromString(name)) }
      }
    }
  }

  /**
   * Being lazy, the pool list is read once on first use, so pools added later do not appear.
   */
  lazy val Choices: List[Panel.SelectChoice] = {
    ConnectionPool
      .getPoolNames
      .toList
      .sorted
      .map(name => Panel.SelectChoice(name, Json.fromString(name)))
  }
}

/**
 * Mirrors MongoDBDefinition but holds query, base and collation as BSON documents rather than text
 * and JSON.
 */
final case class MongoDBAltDefinition(
    pool: String = "",
    collection: String = "",
    query: BsonDocument = BsonDocument(),
    base: BsonDocument = BsonDocument(),
    collation: Option[BsonDocument] = None
)
