/*
 * Storage contract for overflow payloads: each write returns a list of chunk ids, and each read
 * takes such ids back into a stream or DataBytes.
 */
package ambience.queue.overflow

import java.io.OutputStream

import ambience.chunk.ChunkAPI._
import com.alvator.arch.DataBytes
import monix.eval.Task

trait JobOverflowChunkDB {
  def readToOutputStream(shas: List[ChunkId], os: OutputStream): Task[Unit]
  def writeBytes(in: Array[Byte]): Task[List[ChunkId]]
  def readDataBytes(shas: List[ChunkId]): Task[DataBytes]
  def writeDataBytes(db: DataBytes): Task[List[ChunkId]]
}
