/*
 * Keeps overflow payloads as encrypted files in a temporary directory, one file per write, named
 * by a random UUID chunk id. Each public operation first deletes files older than expiryMs. Reads
 * then decrypt the matching files and concatenate them in the order the ids are given.
 */
package ambience.queue.overflow

import java.io.{ByteArrayOutputStream, File, OutputStream}
import java.nio.file.Files
import java.util.UUID

import ambience.chunk.ChunkAPI.ChunkId
import com.alvator.arch.{DataBytes, LoggingHelper2}
import com.alvator.codex.memory.EncryptAtRest
import monix.eval.Task

class MyRepertoireChunkDB(expiryMs: Long) extends JobOverflowChunkDB with LoggingHelper2 {
  val tmpRoot = new File(System.getProperty("java.io.tmpdir"))
  val tmpDir = new File(tmpRoot, "RepertoireChunkDB")
  tmpDir.mkdirs()

  cleanup()

  def readToOutputStream(chunkIds: List[ChunkId], os: OutputStream): Task[Unit] = Task {
    cleanup()
    chunkIds.foreach(id => {
      val file = new File(tmpDir, id.value)
      if (file.exists) {
        val bytes = EncryptAtRest.decrypt(Files.readAllBytes(file.toPath))
        os.write(bytes)
      } else {
        log.warn(s"Chunk $id not found")
      }
    })
  }

  /**
   * The file is written when this method is called, not when the returned Task runs.
   */
  def writeBytes(bytes: Array[Byte]): Task[List[ChunkId]] = {
    cleanup()
    val chunkId = ChunkId(UUID.randomUUID().toString)
    val file = new File(tmpDir, chunkId.value)
    val encryptedBytes = EncryptAtRest.encrypt(bytes)
    Files.write(file.toPath, encryptedBytes)
    log.info(s"Stored ${bytes.length} bytes as $chunkId")
    Task(List(chunkId))
  }

  def readDataBytes(chunkIds: List[ChunkId]): Task[DataBytes] = {
    cleanup()
    val baos = new ByteArrayOutputStream()
    readToOutputStream(chunkIds, baos).map(_ => DataBytes(baos.toByteArray))
  }

  def writeDataBytes(db: DataBytes): Task[List[ChunkId]] = {
    cleanup()
    DataBytes.toFullT(db).flatMap(full => writeBytes(full.bytes))
  }

  def cleanup(): Unit = {
    val cutoff = System.currentTimeMillis() - expiryMs
    // listFiles returns null if the directory is missing or unreadable, so that case is treated as
    // empty.
    val files = Option(tmpDir.listFiles()).getOrElse(Array.empty[File]).toList

    var count = 0
    var sum = 0L
    files.foreach(file => {
      if (file.lastModified() < cutoff) {
        count += 1
        sum += file.length()
        file.delete()
      }
    })

    if (count > 0) {
      log.info(s"Cleaned $sum bytes in $count entries")
    }
  }
}
