/*
 * Stores named byte payloads per user as a series of chunk documents and streams them back,
 * including as an HTTP response. A payload is cut into 5 MB pieces, and each piece is saved with
 * its user id, name, length, position and an expiry time. Reads select documents by user id and
 * name, sort them by position and join their bytes into one stream. The memoized collection handle
 * is shared by every operation, so the indexes are created once, before first use.
 */
package ambience
package framework

import java.net.URLDecoder
import java.util.concurrent.TimeUnit

import com.typesafe.config.Config
import com.alvator.arch._
import com.alvator.codex._
import com.alvator.gravity.{Gravity, GravityRequest, GravityResponse}
import monix.eval.Task
import monix.execution.atomic.AtomicInt
import monix.reactive.Observable
import org.mongodb.scala.bson._

import api.SecureWebStore
import chunk.ObservableChunker
import module.UserDB

object SecureWebStoreAPI extends SecureWebStore with LoggingHelper2 {

  val OneMB: Int = 1024 * 1024
  /**
   * 5 × 1,048,576 = 5,242,880 bytes per stored chunk document.
   */
  val ChunkSize: Int = OneMB * 5
  lazy val DefaultExpiryMS: Long =
    Elixir.get[Config].getDuration("ambience.web-store.default-expiry", TimeUnit.MILLISECONDS)

  lazy val clock: Clock = Elixir.get[Clock]

  // The collection is created once, with its indexes, and shared afterwards.
  lazy val cltnT: Task[CodexCollection] =
    Elixir
      .get[CodexDB]
      .getCodexCollection("SecureWebStore")
      .flatMap(cltn =>
        cltn.createIndexT(CodexIndex.Ascending("userId")).flatMap(_ =>
          cltn.createIndexT(CodexIndex.Ascending("name")).flatMap(_ =>
            cltn.createIndexT(CodexIndex.Ascending("idx")).flatMap(_ =>
              cltn
                .createIndexT(CodexIndex.ExpireAt("expireAt"))
                .map(_ => cltn)))))
      .memoize

  def add(
    user: UserDB.User,
    name: String,
    bytes: DataBytes,
    expires: SecureWebStore.Expires = SecureWebStore.Expires.Default): Task[Unit] = {
    val chunker = new ObservableChunker(ChunkSize)
    // Numbers chunks from 0 so that get can sort them back into their original order.
    val idxCounter = AtomicInt(0)

    // Computed once, so every chunk of one payload carries the same expireAt.
    val expireAt = buildExpireAt(expires)

    for {
      cltn <- cltnT
      // Old chunks are deleted first; a re-add with fewer chunks would otherwise leave stale
      // trailing chunks under the same name.
      _ <- remove(user, name)
      _ <- chunker(bytes.observable)
        .mapEval(b => {
          // mapEval handles one element at a time, so the counter follows stream order.
          val idx = idxCounter.getAndIncrement()
          val doc =
            Document(
              "userId" -> BsonString(user.id),
              "name" -> BsonString(name),
              "bytes" -> BsonBinary(b),
              "length" -> BsonInt32(b.length),
              "idx" -> BsonInt32(idx),
              "expireAt" -> expireAt)

          cltn.insertOneT(doc)
        })
        .completedL
    } yield ()
  }

  def userNameFilter(user: UserDB.User, name: String): CodexFilter =
    CodexFilter.And(
      CodexFilter.Eq("userId", BsonString(user.id)),
      CodexFilter.Eq("name", BsonString(name)))

  def contains(user: UserDB.User, name: String): Task[Boolean] =
    for {
      cltn <- cltnT
      cnt <- cltn.countDocumentsT(userNameFilter(user, name))
    } yield cnt > 0

  /**
   * Lazy: nothing is queried until the stream is consumed. A document without a binary "bytes"
   * field adds nothing, and an unknown name gives an empty stream.
   */
  def get(user: UserDB.User, name: String): DataBytes = {
    val options = CodexFindOptions.sorts(CodexFindOptions.Ascending("idx"))
    val chunks =
      for {
        cltn <- Observable.fromTask(cltnT)
        bytes <- cltn
          .findO(userNameFilter(user, name), options)
          .flatMap(doc => Observable.fromIterable(doc.get[BsonBinary]("bytes").map(_.getData())))
      } yield bytes

    ObservableDataBytes(chunks)
  }

  def remove(user: UserDB.User, name: String): Task[Unit] =
    cltnT
      .flatMap(cltn => cltn.deleteManyT(userNameFilter(user, name)))
      .void

  def buildExpireAt(expires: SecureWebStore.Expires): BsonDateTime =
    expires match {
      // With now = 1,000 and a default of 60,000 ms, expireAt is 61,000; AtMs is used as the
      // absolute time unchanged.
      case SecureWebStore.Expires.Default => BsonDateTime(clock.now + DefaultExpiryMS)
      case SecureWebStore.Expires.AfterMs(ms) => BsonDateTime(clock.now + ms)
      case SecureWebStore.Expires.AtMs(ms) => BsonDateTime(ms)
    }

  def buildHeaders(contentDisposition: String): Option[Gravity.Header] = {
    val allowed = Set("inline", "attachment")
    // Only these exact strings pass, so "Inline" produces no header.
    if (allowed.contains(contentDisposition)) {
      Some(Gravity.Header("Content-Disposition", contentDisposition))
    } else {
      None
    }
  }

  def run(user: UserDB.User)(request: GravityRequest): Task[GravityResponse] =
    Task {
      import request._

      val base = parameters.get("contentDisposition").flatMap(buildHeaders).toList

      // "/my%20file.pdf" becomes "my file.pdf", which is both the stored name and the input for
      // the MIME lookup.
      val path = URLDecoder.decode(request.unmatchedPath.toString.stripPrefix("/"), "UTF-8")

      val mimeType = MimeInfo.mimeType(Path(path))
      log.info(s"Loading $path with ${mimeType.value}")
      val headers = Gravity.Headers(Gravity.Header.ContentType(mimeType.value) :: base)

      val bytes = get(user, path)

      GravityResponse(headers = headers, body = bytes)
    }
}
