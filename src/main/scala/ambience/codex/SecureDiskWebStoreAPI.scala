/*
 * Stores per-user files on disk under a configured root, with one database record per user and
 * name holding its expiry time. add writes the bytes to Root/userId/name and then replaces that
 * record. get and run serve the file back, with run taking the path and content type from the
 * request. tick deletes expired records and then their files.
 */
package ambience.codex

import ambience.api.SecureWebStore
import SecureWebStore._
import ambience.arch.SideEffect
import ambience.module.UserDB.User
import com.alvator.arch._
import com.alvator.codex._
import com.alvator.codex.CodexFilter._
import com.alvator.codex.CodexIndex._
import com.alvator.gravity.{Gravity, GravityRequest, GravityResponse}
import com.typesafe.config.Config
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.{BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.Document

import java.io.{File, FileOutputStream}
import java.net.URLDecoder
import java.util.concurrent.TimeUnit.MILLISECONDS

object SecureDiskWebStoreAPI extends SecureWebStore with LoggingHelper2 {
  /**
   * Expired records are read, then deleted with the same cutoff. Each file is deleted only after
   * both steps, and only if it resolves inside Root. A record without userId or name maps to the
   * path unknown.
   */
  def tick(): Task[Unit] = {
    val rootPath      = Root.getCanonicalPath + File.separator
    val docsT         = for {
      now               ← Task { clock.now }
      cltn              ← cltnT
      docs              ← cltn.findO(Lt("expireAt", BsonDateTime(now))).toListL
      _                 ← cltn.deleteManyT(Lt("expireAt", BsonDateTime(now)))
    } yield docs
    docsT.map { all ⇒ all.map { doc ⇒
      val userId      = doc.get[BsonString]("userId").map(_.getValue).getOrElse("unknown")
      val name        = doc.get[BsonString]("name").map(_.getValue).getOrElse("unknown")
      val file        = getFile(userId, name)
      if (file.getCanonicalPath.startsWith(rootPath)) SideEffect.run { file.delete() }
    }}.void
  }

  def add(user: User, name: String, bytes: DataBytes, expires: Expires = Expires.Default): Task[Unit] = {
    val expireAt      = buildExpireAt(expires)
    val doc           = Document("userId" → BsonString(user.id), "name" → BsonString(name), "expireAt" → expireAt)
    val target        = getFile(user.id, name)
    // Example: user a with name ../b/x resolves to Root/b/x, which is not under Root/a/, so the
    // Task fails before anything is written.
    if (!isInUserDir(user.id, target))
      Task.raiseError(new IllegalArgumentException(s"Invalid name: $name"))
    else {
      target.getParentFile.mkdirs()
      // The stream is opened, truncating any existing file, as soon as add is called rather than
      // when the Task runs; guarantee closes it whether the write succeeds or fails.
      val fos           = new FileOutputStream(target)
      for {
        _             ← bytes.observable.map(fos.write).completedL.guarantee(Task(fos.close()))
        // Removing before inserting replaces any earlier record for this user and name, so the new
        // expiry applies.
        _             ← remove(user, name)
        cltn          ← cltnT
        _             ← cltn.insertOneT(doc)
      } yield ()
    }
  }

  private def isInUserDir(userId: String, file: File): Boolean =
    // Canonical paths resolve .. and links before comparing. The trailing separator stops user a
    // from matching a sibling directory such as ab.
    file.getCanonicalPath.startsWith(new File(Root, userId).getCanonicalPath + File.separator)

  def contains(user: User, name: String): Task[Boolean] = for {
    c             ← cltnT
    count         ← c.countDocumentsT(userNameFilter(user, name))
  } yield count > 0

  def get(user: User, name: String): DataBytes = {
    val file      = getFile(user.id, name)
    // only files inside the user's own directory are served
    if (file.isFile && isInUserDir(user.id, file))
      DataBytes(getFile(user.id, name))
    else DataBytes.empty
  }

  def remove(user: User, name: String): Task[Unit] =
    cltnT.flatMap(_.deleteOneT(userNameFilter(user, name))).void

  def run(user: User)(request: GravityRequest): Task[GravityResponse] = Task {
    val remaining   = request.unmatchedPath
    // A missing file or one outside the user's directory still gets the guessed content type, but
    // with an empty body.
    val path        = URLDecoder.decode(remaining.toString.stripPrefix("/"), "UTF-8")
    val mimeType    = MimeInfo.mimeType(Path(path))
    log.info(s"Loading $path with ${ mimeType.value }")
    val contentType = Gravity.Header.ContentType(mimeType.value)
    val headers     = Gravity.Headers(contentType)
    val bytes       = get(user, path)
    GravityResponse(headers = headers, body = bytes)
  }

  implicit val scheduler: Scheduler = Scheduler.global
  lazy val Root: File               = {
    val root      = Elixir.get[Config].getString("ambience.web-store.on-disk-root")
    val file      = new File(root)
    file.mkdirs()
    file
  }
  lazy val clock: Clock             = Elixir.get[Clock]
  lazy val cltnT: Task[CodexCollection]
  = Elixir.get[CodexDB].getCodexCollection("SecureWebStore").flatMap { c ⇒
      for {
        _ ← c.createIndexT(Ascending("userId"))
        _ ← c.createIndexT(Ascending("name"))
        _ ← c.createIndexT(Ascending("idx"))
      } yield c
    }

  lazy val DefaultExpiryMS: Long
  = Elixir.get[Config].getDuration("ambience.web-store.default-expiry", MILLISECONDS)

  /**
   * Example: with a default of 60000 ms and clock.now at 1000, Default gives 61000, AfterMs(500)
   * gives 1500, and AtMs(500) gives the absolute time 500.
   */
  def buildExpireAt(expires: Expires): BsonDateTime = expires match {
    case Expires.Default        ⇒ BsonDateTime(clock.now + DefaultExpiryMS)
    case Expires.AfterMs(millis) ⇒ BsonDateTime(clock.now + millis)
    case Expires.AtMs(millis)    ⇒ BsonDateTime(millis)
  }

  def getFile(userId: String, name: String): File = new File(new File(Root, userId), name)

  def userNameFilter(user: User, name: String): CodexFilter
  = And(Eq("userId", BsonString(user.id)), Eq("name", BsonString(name)))
}
