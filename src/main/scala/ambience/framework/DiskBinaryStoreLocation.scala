/*
 * Stores binary content as files in a configured root directory. Each item is named by a random
 * UUID, and its JSON metadata sits in a sibling file with MetadataSuffix appended. add writes the
 * metadata first and then the bytes, checking maxSize up front for in-memory bytes or chunk by
 * chunk through WriteLimiter for streamed ones. get, getMetadata and remove map ids to files
 * through toFile, while all lists the root and skips metadata files.
 */
package ambience.framework

import java.io.{File, FileOutputStream}
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.UUID

import ambience.api.BinaryStore.{Location, MaxSizeException, ContentId, Content}
import ambience.framework.BinaryStoreAPI.BSConfig
import cats.effect.Resource
import com.alvator.arch._
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import monix.reactive.Observable

import scala.util.Try

// Not threadsafe on a per key basis
class DiskBinaryStoreLocation(bsConfig: BSConfig) extends Location with LoggingHelper2 {
  import DiskBinaryStoreLocation._

  val MetadataSuffix = "_metadata.json"

  val id = bsConfig.id

  val path: String = bsConfig.config.getString("path")
  val maxSize: Long = bsConfig.config.getMemorySize("maxSize").toBytes
  val description: String = s"Disk BinaryStore using $path"
  val rootFile = new File(path)
  rootFile.mkdirs()

  override def add(content: Content): Task[ContentId] = {
    for {
      contentId <- Task(ContentId(UUID.randomUUID.toString))
      file <- Task(toFile(contentId))
      _    <- setMetadata(contentId, content.metadata)
      _    <- content.bytes match {
        case sb: SyncDataBytes       => Task {
          // In-memory bytes are rejected before anything is written, so no content file is created
          // for them.
          if (sb.length > maxSize) throw MaxSizeException(sb.length, maxSize)
          else Files.write(file.toPath, sb.bytes)
        }
        case ob: ObservableDataBytes => {
          val fos: Resource[Task, WriteLimiter] = Resource.make {
            Task(new WriteLimiter(file, maxSize))
          }(os => Task(os.close()))

          // Resource.make runs close after streaming ends or fails, and close is where an
          // oversized file is deleted.
          fos.use { os => ob.observable.foreachL(os.write) }
        }
      }
    } yield contentId
  }

  override def all: Observable[ContentId] = for {
    // listFiles returns null when the root is not a readable directory, and that case yields no
    // ids.
    f <- Observable.fromIterable(Option(rootFile.listFiles()).getOrElse(Array.empty[File]))
    u <- {
      if (f.isFile && !f.getName.endsWith(MetadataSuffix)) Observable.now(ContentId(f.getName))
      else Observable.empty
    }
  } yield u

  override def get(id: ContentId): Task[Option[Content]] = Task(loadContentSync(id))

  def loadContentSync(id: ContentId): Option[Content] = {
    val file = toFile(id)
    val optDB = if (file.exists) Some(FileDataBytes(file)) else None
    for {
      db <- optDB
    } yield Content(db, getMetadataSync(file).getOrElse(Json.obj()))
  }

  override def getMetadata(id: ContentId): Task[Option[Json]] = Task(getMetadataSync(toFile(id)))

  def getMetadataSync(file: File): Option[Json] = {
    val md = metadata(file)
    if (md.exists) {
      // Unparseable metadata gives None, which loadContentSync turns into an empty JSON object.
      parse(enrichFile(md).text).toOption
    }
    else None
  }

  def setMetadata(id: ContentId, json: Json): Task[Unit] = for {
    md <- Task(metadata(toFile(id)))
    _  <- Task(Files.write(md.toPath, json.spaces2.getBytes(StandardCharsets.UTF_8)))
  } yield ()

  override def remove(id: ContentId): Task[Unit] = Task {
    val content = toFile(id)
    val md = metadata(content)
    // Each delete is attempted separately and its result ignored, so removing an unknown id still
    // completes.
    Try(content.delete())
    Try(md.delete())
  }.void

  def toFile(id: ContentId): File = {
    val base = rootFile.toPath.toAbsolutePath.normalize
    val file = new File(rootFile, id.value)
    val target = file.toPath.toAbsolutePath.normalize
    // Ids must resolve strictly inside the root: "../x" normalizes outside it and "." normalizes
    // to the root itself, and both throw.
    if (!target.startsWith(base) || target == base)
      throw new IllegalArgumentException(s"Invalid content id: ${id.value}")
    file
  }

  def metadata(content: File) = new File(content.getParentFile, content.getName + MetadataSuffix)
}

object DiskBinaryStoreLocation {
  class WriteLimiter(file: File, maxSize: Long) {
    private var byteCount: Long = 0L
    val fos = new FileOutputStream(file)

    def write(bytes: Array[Byte]): Unit = {
      // The count is raised before the check, so with maxSize 10 and two 6-byte chunks the second
      // brings it to 12 and throws after 6 bytes were already written.
      byteCount += bytes.length
      if (byteCount > maxSize) throw MaxSizeException("Streamed", maxSize)
      else fos.write(bytes)
    }

    def close(): Unit = {
      fos.close()
      // A stream stopped by the limit leaves a partial file, which is removed here.
      if (byteCount > maxSize) file.delete()
    }
  }
}
