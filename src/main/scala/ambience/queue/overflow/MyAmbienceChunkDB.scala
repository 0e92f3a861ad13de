/*
 * Keeps overflow payloads in the JobQueueOverflow MongoDB collection through the inherited ChunkDB
 * logic, and stamps each chunk document with an expiry time so that a TTL index deletes it later.
 * DataBytes are flattened to full bytes before they are written.
 */
package ambience.queue.overflow

import java.util.concurrent.TimeUnit

import ambience.chunk.ChunkAPI._
import ambience.chunk.ChunkDB
import com.alvator.arch.{DataBytes, LoggingHelper2}
import com.alvator.mongodb.MongoDB
import org.mongodb.scala.model.IndexOptions
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.bson.BsonDateTime
import org.mongodb.scala.bson.BsonInt32
import org.mongodb.scala.bson.collection.immutable.Document

class MyAmbienceChunkDB(mongoDB: MongoDB, maxChunkSize: Int, expiryMs: Long)
  extends ChunkDB(mongoDB, "JobQueueOverflow", maxChunkSize) with JobOverflowChunkDB with LoggingHelper2 {

  /**
   * A zero expireAfter makes each document expire at its own expireAt time, with no extra offset.
   */
  val expiryIndexOptions: IndexOptions = new IndexOptions().expireAfter(0L, TimeUnit.SECONDS)
  // TTL index: each chunk is removed once its expireAt time has passed
  chunks.createIndexT(Document("expireAt" -> BsonInt32(1)), expiryIndexOptions).runToFuture(Scheduler.global)

  def writeBytes(bytes: Array[Byte]): Task[List[ChunkId]] = write(Observable(bytes))

  def readDataBytes(shas: List[ChunkId]): Task[DataBytes] = Task(DataBytes(read(shas).map(_.bytes)))

  def writeDataBytes(db: DataBytes): Task[List[ChunkId]] = DataBytes.toFullT(db).flatMap(full => writeBytes(full.bytes))

  override def toChunkDoc(c: Chunk): Document = {
    val d = super.toChunkDoc(c)
    // The expiry is measured from when the document is built; for example, an expiryMs of 60000
    // sets expireAt one minute after the write.
    d.updated("expireAt" -> new BsonDateTime(System.currentTimeMillis() + expiryMs))
  }

}
