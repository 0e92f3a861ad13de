package ambience.codex

import java.io.{File, FileOutputStream}
import java.net.URLDecoder
import java.util.concurrent.TimeUnit.MILLISECONDS

import ambience.api.WebStore
import ambience.api.WebStore.Expires
import ambience.api.WebStore.Expires.{Default, AfterMs, AtMs}
import ambience.arch.SideEffect
import com.alvator.arch._
import com.alvator.codex.CodexFilter.{Eq, Lt}
import com.alvator.codex._
import com.alvator.gravity.Gravity.Header.ContentType
import com.alvator.gravity.Gravity.Headers
import com.alvator.gravity.{GravityRequest, GravityResponse}
import com.typesafe.config.Config
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.{BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/** Web content storage directly on disk as files. */
object DiskWebStoreAPI extends WebStore with LoggingHelper2 {
  implicit val scheduler: Scheduler = Scheduler.global

  lazy val DefaultExpiryMS: Long = Elixir.get[Config].getDuration("ambience.web-store.default-expiry", MILLISECONDS)
  lazy val Root: File = {
    val root = Elixir.get[Config].getString("ambience.web-store.on-disk-root")
    val file = new File(root)
    // Ensures the root exists before the first write.
    file.mkdirs()
    file
  }

  lazy val clock: Clock = Elixir.get[Clock]
  /**
   * The name index serves the equality lookups in contains and remove.
   */
  lazy val cltnT: Task[CodexCollection] = Elixir.get[CodexDB].getCodexCollection("WebStore").flatMap { c =>
    c.createIndexT(CodexIndex.Ascending("name")).map { _ =>
      c
    }
  }

  /** add attaches the provided name (key) to bytes in storage.
    * An optional expiry value may be provided:
    *
    * Expires.Default applies the default expiry duration.
    * Expires.AfterMs sets the expiry to the current time plus the given milliseconds.
    * Expires.AtMs sets the expiry to the given timestamp.
    *
    * @param name key to data bytes.
    * @param bytes actual data value.
    * @param expires optional expiry value: Expires.Default.
    */
  def add(name: String, bytes: DataBytes, expires: Expires = Default): Task[Unit] = {
    val expireAt: BsonDateTime = buildExpireAt(expires)
    val doc = Document("name" -> BsonString(name), "expireAt" -> expireAt)

    val target = getFile(name)
    // Checked before any directory is created or file opened, so a name with ".." segments that
    // normalizes to a path outside Root creates nothing on disk.
    if (!isInsideRoot(target))
      Task.raiseError(new IllegalArgumentException(s"Invalid web store name: $name"))
    else {
      target.getParentFile.mkdirs()
      val fos = new FileOutputStream(target)

      for {
        _ <- bytes.observable.map(fos.write).completedL.guarantee(Task(fos.close()))
        // The file is fully written and closed before its record is replaced; removing first keeps
        // at most one record per name from add.
        _ <- remove(name)
        cltn <- cltnT
        _ <- cltn.insertOneT(doc)
      } yield ()
    }
  }

  private def isInsideRoot(file: File): Boolean =
    file.toPath.toAbsolutePath.normalize.startsWith(Root.toPath.toAbsolutePath.normalize)

  /** contains indicates if a value with the given name (key) exists in the storage. */
  def contains(name: String): Task[Boolean] = cltnT.flatMap(_.countDocumentsT(Eq("name", BsonString(name))).map(_ > 0))

  /** get returns the (possibly empty) data payload for the given name (key). */
  def get(name: String): DataBytes = {
    val file = getFile(name)
    // only serve files that stay inside the storage root
    if (file.isFile && file.toPath.toAbsolutePath.normalize.startsWith(Root.toPath.toAbsolutePath.normalize))
      DataBytes(getFile(name))
    else
      DataBytes.empty
  }

  /** remove discards the data (if any) for the given name (key). */
  def remove(name: String): Task[Unit] = cltnT.flatMap(_.deleteOneT(Eq("name", BsonString(name))).map(_ => ()))

  /** tick discards expired content from the storage. */
  def tick(): Task[Unit] = {
    (for {
      all <- Task(clock.now).flatMap { now =>
        cltnT.flatMap { cltn =>
          // Both queries use the same now, so the expired names are read before their records are
          // deleted and lost.
          cltn.findO(Lt("expireAt", BsonDateTime(now))).toListL.flatMap { docs =>
            cltn.deleteManyT(Lt("expireAt", BsonDateTime(now))).map(_ => docs)
          }
        }
      }
    } yield all.map { doc =>
      // Records without a string name are skipped, and paths resolving outside Root are never
      // deleted.
      doc.get[BsonString]("name").map(b => getFile(b.getValue)).foreach { file =>
        if (isInsideRoot(file))
          SideEffect.run(file.delete())
      }
    }).void
  }

  def buildExpireAt(expires: WebStore.Expires): BsonDateTime = expires match {
    // Relative forms add to the clock, e.g. now 1,000,000 with AfterMs(5000) gives 1,005,000; AtMs
    // is taken as an absolute timestamp.
    case Default => BsonDateTime(clock.now + DefaultExpiryMS)
    case AfterMs(ms) => BsonDateTime(clock.now + ms)
    case AtMs(ms) => BsonDateTime(ms)
  }

  def getFile(name: String): File = new File(Root, name)

  def run(request: GravityRequest): Task[GravityResponse] = Task {
    val remaining = request.unmatchedPath
    // The leading slash is stripped so the name resolves under Root, and percent-escapes are
    // decoded to match names given to add.
    val path = URLDecoder.decode(remaining.toString.stripPrefix("/"), "UTF-8")
    val mimeType = MimeInfo.mimeType(Path(path))
    log.info(s"Loading $path with ${mimeType.value}")
    val contentType = ContentType(mimeType.value)
    val headers = Headers(contentType)
    val bytes = get(path)
    GravityResponse(headers = headers, body = bytes)
  }
}
