/*
 * Stores binary content as single MongoDB documents in a configured collection, keyed by random
 * UUID strings. add reads the whole byte stream into one array, checks it against the configured
 * size limit and inserts it with its metadata saved as JSON text. get and getMetadata read that
 * document back by id and parse the metadata again. all lists the stored ids, and remove deletes
 * one document. The collection handle is resolved lazily on first use, so construction only reads
 * configuration.
 */
package ambience.framework

import java.util.UUID

import ambience.api.BinaryStore._
import BinaryStoreAPI._
import com.alvator.arch._
import com.alvator.mongodb.{FindOptions, MongoDB, RichMongoCollection}
import io.circe._
import io.circe.parser._
import monix.eval._
import monix.reactive._
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Projections._

class MongoDBBinaryStoreLocation(bsConfig: BSConfig)
  extends Location with LoggingHelper2 {

  val id: LocationId = bsConfig.id
  val dbName: String = bsConfig.config.getString("database")
  val cltnName: String = bsConfig.config.getString("collection")
  /**
   * Memory-size setting converted to bytes; add compares the full content length against it.
   */
  val maxSize: Long = bsConfig.config.getMemorySize("maxSize").toBytes

  // A blank database name falls back to the default MongoDB database
  lazy val cltn: RichMongoCollection = {
    val mongoDB = Elixir.get[MongoDB]
    val db = if (dbName.trim.isEmpty) {
      mongoDB.database
    }
    else {
      mongoDB.mongoClient.getDatabase(dbName)
    }
    new RichMongoCollection(db.getCollection(cltnName))
  }

  def description: String = s"MongoDB BinaryStore using $dbName:$cltnName"

  def add(content: Content): Task[ContentId] = {
    // The whole stream is gathered before any check, so oversized content is held in memory until
    // it is rejected; chunks of 3 and 4 bytes flatten to 7, which fails when maxSize is 5.
    content.bytes.observable.toListL.flatMap { list =>
      val uuid = UUID.randomUUID().toString
      val bytes = list.toArray.flatten
      if (bytes.length > maxSize)
        Task.raiseError(MaxSizeException(bytes.length, maxSize))
      else {
        val doc = Document(
          "_id"      -> BsonString(uuid),
          "bytes"    -> BsonBinary(bytes),
          "metadata" -> BsonString(content.metadata.noSpaces),
          "size"     -> BsonInt32(bytes.length),
          "created"  -> BsonDateTime(System.currentTimeMillis)
        )
        for {
          _ <- cltn.insertOneT(doc)
        } yield ContentId(uuid)
      }
    }
  }

  def all: Observable[ContentId] = {
    for {
      // Ids that are not BSON strings are skipped rather than failing the stream, since only
      // string ids can become ContentIds.
      value <- cltn.distinctO[BsonValue]("_id")
      cid <- value match {
        case id: BsonString => Observable(ContentId(id.getValue))
        case _ => Observable.empty
      }
    }
    yield cid
  }

  def get(id: ContentId): Task[Option[Content]] = {
    for {
      maybeDoc <- cltn.findO(Filters.eq("_id", BsonString(id.value))).firstOptionL
    }
    yield
      for {
        doc <- maybeDoc
      }
      yield {
        // A document without bytes yields an empty stream, and absent or unparsable metadata
        // becomes an empty JSON object instead of an error.
        Content(
          ObservableDataBytes(Observable.fromIterable(getBytes(doc))),
          getMetadata(doc).getOrElse(Json.obj())
        )
      }
  }

  def getMetadata(id: ContentId):  Task[Option[Json]] = {
    for {
      // The projection fetches only metadata (plus _id, which MongoDB includes by default), so the
      // stored bytes are not loaded.
      maybeDoc <- cltn.findO(Filters.eq("_id", BsonString(id.value)), FindOptions.projections(include("metadata")))
                      .firstOptionL
    }
    yield
      // Gives None both when no document exists and when its metadata is missing or is not valid
      // JSON.
      for {
        doc <- maybeDoc
        meta <- getMetadata(doc)
      }
      yield meta
  }

  def remove(id: ContentId): Task[Unit] = {
    for {
      // The delete result is discarded, so removing an unknown id still completes normally.
      _ <- cltn.deleteOneT(Filters.eq("_id",  BsonString(id.value)))
    }
    yield ()
  }

  private def parseJson(s: String): Option[Json] = {
    parse(s) match {
      case (Right(json)) => Some(json)
      case (Left(_)) => None
    }
  }

  private def getBytes(doc: Document): Option[Array[Byte]] = {
    doc.get[BsonBinary]("bytes").map(_.getData)
  }

  private def getMetadata(doc: Document): Option[Json] = {
    doc.get[BsonString]("metadata").map(_.getValue).flatMap(parseJson)
  }
}
