package ambience.chunk

import java.io.OutputStream

import ambience.chunk.ChunkAPI.{Chunk, ChunkId}
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import monix.eval.Task
import monix.reactive.Observable
import org.apache.commons.codec.digest.DigestUtils
import org.mongodb.scala.bson.{BsonBinary, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, ReplaceOptions}

/**
 * Byte streams kept as chunks of at most maxChunkSize bytes in a MongoDB collection, one document a chunk
 * (`_id`: its id, `bytes`), so equal chunks are kept once. A write gives the ids that read needs, in order.
 */
class ChunkDB(mongoDB: MongoDB, cltnName: String, maxChunkSize: Int) {

  val chunks: RichMongoCollection = RichMongoCollection(mongoDB.database.getCollection(cltnName))

  def write(bytes: Observable[Array[Byte]]): Task[List[ChunkId]] =
    new ObservableChunker(maxChunkSize)(bytes)
      .mapEval { b =>
        val chunk = Chunk(ChunkId(DigestUtils.sha256Hex(b)), b)
        RichMongoCollection.single(chunks.cltn.replaceOne(Filters.eq("_id", BsonString(chunk.id.value)),
          toChunkDoc(chunk), ReplaceOptions().upsert(true))).map(_ => chunk.id)
      }
      .toListL

  /** The chunks in the order of the ids; fails on an id that is not stored. */
  def read(ids: List[ChunkId]): Observable[Chunk] =
    Observable.fromIterable(ids).mapEval { id =>
      chunks.findOneO(Filters.eq("_id", BsonString(id.value))).firstOptionL.flatMap {
        case Some(doc) => Task.now(Chunk(id, doc[BsonBinary]("bytes").getData))
        case None      => Task.raiseError(new NoSuchElementException(s"Chunk ${id.value} not found in $cltnName"))
      }
    }

  /** Writes the chunks to os in the order of the ids; os stays open. */
  def readToOutputStream(ids: List[ChunkId], os: OutputStream): Task[Unit] = read(ids).foreachL(c => os.write(c.bytes))

  def toChunkDoc(c: Chunk): Document = Document("_id" -> BsonString(c.id.value), "bytes" -> BsonBinary(c.bytes))
}
