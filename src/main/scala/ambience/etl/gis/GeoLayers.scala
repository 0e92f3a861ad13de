package ambience.etl
package gis

import ambience.bson.BsonETL
import ambience.etl.mongodb.{ConnectionPool, MongoDBDefinition, MongoDBWriter}
import ambience.etl.serverui.PanelItem.*
import com.alvator.arch.LogMessage
import com.alvator.mongodb.RichMongoCollection
import io.circe.Json
import io.circe.generic.semiauto.deriveCodec
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonDocument, BsonString}
import org.mongodb.scala.model.{Filters, Indexes}

/**
 * A geo layer is a named set of GeoJSON features in a collection of a MongoDB pool: each feature a document
 * `{layer, type: "Feature", geometry, properties}`, the collection indexed 2dsphere on geometry (with the layer).
 */
object GeoLayers:
  case class Info(pool: String = "", collection: String = "geolayers", layer: String = "", field: String = "geometry")

  def collection(info: Info): RichMongoCollection = ConnectionPool.getPool(info.pool)
    .fold(throw new ETLException(s"MongoDB pool ${info.pool} not available"))(db => RichMongoCollection(db.getCollection(info.collection)))

  def items(i: Info, field: Boolean) = select("pool", "Database", Json.fromString(i.pool), MongoDBDefinition.Choices, true) ::
    text("collection", "Collection", i.collection) :: text("layer", "Layer", i.layer) ::
    (if field then List(text("field", "Geometry Field", i.field)) else Nil)

/** Adds each record that holds a GeoJSON geometry in field to the layer, as a feature whose properties are the record's
 *  other fields; the records pass on unchanged. */
object AddGeoLayer extends InfoStep[GeoLayers.Info](GeoLayers.Info())(deriveCodec):
  val stepType: ETLStepType = ETLStepType("gis.AddGeoLayer")
  def items(i: GeoLayers.Info) = GeoLayers.items(i, field = true)

  def feature(info: GeoLayers.Info)(doc: ETLRecord): Option[ETLRecord] = BsonETL.getDocument(doc, info.field).map { g =>
    ETLRecord("layer" -> BsonString(info.layer), "type" -> BsonString("Feature"), "geometry" -> g,
      "properties" -> BsonETL.remove(doc, info.field).toBsonDocument)
  }

  def flow(cxt: Builder.Context, info: GeoLayers.Info) = from =>
    Observable.fromTask(Task(GeoLayers.collection(info))).flatMap { cltn =>
      Observable.fromTask(cltn.createIndexT(Indexes.compoundIndex(Indexes.ascending("layer"), Indexes.geo2dsphere("geometry"))))
        .flatMap(_ => from.bufferTimedAndCounted(MongoDBWriter.BufferWindow, 1000))
        .concatMap(docs => MongoDBWriter.insertBatch(cltn, docs.flatMap(feature(info))).concatMap(_ => Observable.fromIterable(docs)))
    }

/** Deletes the layer's features once, when the chain starts; the records then pass on. */
object DeleteGeoLayer extends InfoStep[GeoLayers.Info](GeoLayers.Info())(deriveCodec):
  val stepType: ETLStepType = ETLStepType("gis.DeleteGeoLayer")
  def items(i: GeoLayers.Info) = GeoLayers.items(i, field = false)
  def flow(cxt: Builder.Context, info: GeoLayers.Info) = OnceAction(cxt, Task(GeoLayers.collection(info))
    .flatMap(_.deleteManyT(Filters.eq("layer", info.layer)))
    .flatMap(r => cxt.logT(LogMessage.Info(s"Geo layer ${info.layer}: ${r.getDeletedCount} features deleted"))))
