/*
 * Stores binary content in a MongoDB collection by splitting each item into 10 MB chunk documents
 * that share one random UUID content id and carry an ascending idx. add streams the bytes through
 * the chunker and inserts the chunks one by one. get rebuilds the content as a lazy stream of
 * those chunks in idx order, but only after a metadata lookup confirms that a chunk exists. Every
 * chunk repeats the metadata and creation time, so reading any one of them answers getMetadata.
 */
package ambience
package framework

import ambience.api.BinaryStore
import ambience.api.BinaryStore._
import ambience.chunk.ObservableChunker
import ambience.framework.BinaryStoreAPI.BSConfig
import com.alvator.arch.{DataBytes, Elixir, LoggingHelper2, ObservableDataBytes, SyncDataBytes}
import com.alvator.mongodb.{FindOptions, MongoDB, RichMongoCollection}
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.bson.BsonBinary
import org.mongodb.scala.bson.{BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.Document
import org.mongodb.scala.model.{Filters, Indexes, Projections, Sorts}

object MongoDBChunkedBinaryStoreLocation {
  /**
   * 10 × 1024 × 1024 bytes; the size of each chunk and the unit that maxSize is divided by.
   */
  val TenMB = 10485760

}
class MongoDBChunkedBinaryStoreLocation(bsConfig: BSConfig) extends Location with LoggingHelper2 {
  import MongoDBChunkedBinaryStoreLocation._

  override val id: BinaryStore.LocationId = bsConfig.id
  val dbName                              = bsConfig.config.getString("database")
  val cltnName                            = bsConfig.config.getString("collection")
  val chunksName                          = bsConfig.config.getString("collection")
  override val maxSize: Long              = bsConfig.config.getMemorySize("maxSize").toBytes

  /**
   * The first access builds the collection and fires the index creation on the global scheduler
   * without waiting for it, so it can finish after the first reads or writes.
   */
  lazy val chunks: RichMongoCollection = {
    val mongoDB = Elixir.get[MongoDB]

    val db =
      // A blank or whitespace-only name falls back to the client's default database.
      if (dbName.trim.isEmpty) mongoDB.database
      else mongoDB.mongoClient.getDatabase(dbName)

    val cltn = new RichMongoCollection(db.getCollection(cltnName))

    // ensure an index on contentId and idx
    cltn.createIndexT(Indexes.ascending("contentId", "idx")).runToFuture(Scheduler.global)

    cltn
  }

  def description: String = s"MongoDB Chunked BinaryStore using $dbName:$cltnName"

  def add(content: Content): Task[ContentId] = {
    val metadata  = BsonString(content.metadata.noSpaces)
    val contentId = ContentId(java.util.UUID.randomUUID().toString)
    val created   = BsonDateTime(System.currentTimeMillis())

    // This throws when add is called, before any Task is built, and only for content whose length
    // is known up front.
    wherePossibleCheckSize(content.bytes)

    // number of TenMB chunks that fit within maxSize
    val maxChunkCount = math.ceil(maxSize.toDouble / TenMB).toInt

    new ObservableChunker(TenMB)
      .apply(content.bytes.observable)
      .zipWithIndex
      .mapEval {
        // On the first chunk past the limit, the chunks already inserted are deleted and the
        // stream fails.
        case (_, idx) if idx >= maxChunkCount =>
          remove(contentId).map(_ => throw new MaxSizeException("Streamed", maxSize))
        case (bytes, idx) => chunks.insertOneT(buildChunk(contentId, metadata, bytes, created, idx))
      }
      .completedL
      .map(_ => contentId)
  }

  def buildChunk(contentId: ContentId, metadata: BsonString, chunk: Array[Byte], created: BsonDateTime, idx: Long): Document =
    // The index is narrowed to Int when stored.
    Document(
      "contentId" -> BsonString(contentId.value),
      "idx"       -> org.mongodb.scala.bson.BsonInt32(idx.toInt),
      "bytes"     -> org.mongodb.scala.bson.BsonBinary(chunk),
      "metadata"  -> metadata,
      "created"   -> created
    )

  def wherePossibleCheckSize(data: DataBytes): Unit = {
    data match {
      // Streamed content has no known length here; add enforces the limit chunk by chunk instead.
      case sdb: SyncDataBytes if sdb.length > maxSize =>
        throw new MaxSizeException(sdb.length, maxSize)

      case _ =>
    }
  }

  def all: Observable[ContentId] =
    // Values that are not strings are dropped.
    chunks.distinctO("contentId").flatMap {
      case bsonStr: org.bson.BsonString => Observable(ContentId(bsonStr.getValue))
      case _                            => Observable.empty[ContentId]
    }

  def get(id: ContentId): Task[Option[Content]] = {
    // Nothing is queried until the stream is consumed, and chunks without a bytes field are
    // skipped.
    val dataBytes = ObservableDataBytes(
      chunks
        .findO(Filters.eq("contentId", BsonString(id.value)), FindOptions.sorts(Sorts.ascending("idx")))
        .flatMap(doc => Observable.fromIterable(getBytes(doc)))
    )

    getMetadata(id).map {
      case Some(metadata) => Some(Content(dataBytes, metadata))
      case None           => None
    }
  }

  def getMetadata(id: ContentId): Task[Option[Json]] =
    // Only the metadata field of the first matching chunk is fetched; the result is None when no
    // chunk exists or its JSON fails to parse.
    chunks
      .findO(Filters.eq("contentId", BsonString(id.value)), FindOptions.projections(Projections.include("metadata")))
      .firstOptionL
      .map(_.flatMap(doc => getMetadata(doc)))

  def remove(id: ContentId): Task[Unit] =
    // Removes every chunk with this id; an unknown id deletes nothing and still succeeds.
    chunks.deleteManyT(Filters.eq("contentId", BsonString(id.value))).map(_ => ())

  private def parseJson(s: String): Option[Json] =
    parse(s).toOption

  private def getBytes(doc: Document): Option[Array[Byte]] =
    doc
      .get[BsonBinary]("bytes")
      .map(_.getData)

  private def getMetadata(doc: Document): Option[Json] =
    doc
      .get[BsonString]("metadata")
      .map(_.getValue)
      .flatMap(parseJson)
}
