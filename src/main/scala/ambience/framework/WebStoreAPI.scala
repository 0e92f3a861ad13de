/*
 * Stores named byte blobs in MongoDB as 5 MB chunk documents that carry an expiry time, and serves
 * them over HTTP. add deletes any documents with the same name, then inserts one document per
 * chunk with an increasing idx. get reads them back sorted by idx and joins their bytes into one
 * stream. The collection and its indexes are set up lazily on first use, and a TTL index on
 * expireAt lets the database delete expired chunks. run decodes the request path into a name and
 * streams that data with a content type worked out from the name.
 */
package ambience
package framework

import java.net.URLDecoder
import java.util.concurrent.TimeUnit

import com.alvator.gravity.Gravity
import com.alvator.gravity._
import com.alvator.arch._
import com.alvator.mongodb.{FindOptions, MongoDB, RichMongoCollection}
import com.mongodb.client.model.IndexOptions
import com.typesafe.config.Config
import monix.eval.Task
import monix.execution.atomic._
import monix.reactive.Observable
import org.mongodb.scala.SingleObservableFuture
import org.mongodb.scala.bson.{BsonBinary,BsonDateTime,BsonInt32,BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters

import ambience.api.WebStore
import ambience.api.WebStore.Expires
import ambience.chunk.ObservableChunker

object WebStoreAPI extends WebStore
                   with    LoggingHelper2 {

  final val OneMB     = 1024 * 1024
  /**
   * 5 * 1048576 = 5242880 bytes, the most data one chunk document holds.
   */
  final val ChunkSize = OneMB * 5

  lazy val DefaultExpiryMS : Long    = Elixir.get[Config].getDuration("ambience.web-store.default-expiry", TimeUnit.MILLISECONDS)
  lazy val clock           : Clock   = Elixir.get[Clock]
  lazy val cltn            : RichMongoCollection = {
    val c = new RichMongoCollection(Elixir.get[MongoDB]
      .database
      .getCollection("WebStore"))
    // Index creation is started without waiting for it to finish
    c.cltn.createIndex(Document("name" -> BsonInt32(1))).toFuture()
    // Documents expire as soon as their expireAt time has passed
    val expiryIndexOptions = new IndexOptions().expireAfter(0L, TimeUnit.SECONDS)
    c.cltn.createIndex(Document("expireAt" -> BsonInt32(1)), expiryIndexOptions).toFuture()
    c
  }

  //--------------------------------------------------------------------------
  // WebStore
  //--------------------------------------------------------------------------

  def add(
    name        : String,
    bytes       : DataBytes,
    expires     : WebStore.Expires = WebStore.Expires.Default
  ) : Task[Unit] = {

    val chunker    = new ObservableChunker(ChunkSize)
    // A fresh counter for each add call, so the chunks of one name are numbered 0, 1, 2 and so on;
    // mapEval handles one chunk at a time, so the numbers follow stream order.
    val idxCounter = AtomicInt(0)
    // Worked out once, so every chunk of this name shares the same expiry.
    val expireAt   = buildExpireAt(expires)

    // Remove old entries (or do nothing if there are no old entries)
    remove(name).flatMap {_ => 
      
      // Each chunk is stored as its own document, numbered by idx
      val inserts = chunker(bytes.observable)
        .mapEval { b =>
          val idx = idxCounter.getAndIncrement()
          cltn.insertOneT(Document(
            "name"     -> BsonString(name),
            "bytes"    -> BsonBinary(b),
            "length"   -> BsonInt32(b.length),
            "idx"      -> BsonInt32(idx),
            "expireAt" -> expireAt
          ))
        }
      // Runs the inserts and drops their results, so the Task completes after the last insert or
      // fails on the first failed one.
      inserts.completedL.map(_ => ())
    }
  }

  def contains(
    name: String
  ) : Task[Boolean] = {

    // True once at least one chunk document exists for the name.
    cltn
      .countDocumentsT(Filters.eq("name", BsonString(name)))
      .map(_ > 0)
  }

  def get(
    name: String
  ) : DataBytes = {

    val options = FindOptions.sorts(org.mongodb.scala.model.Sorts.ascending("idx"))
    val obs = cltn
      .findO(Filters.eq("name", BsonString(name)), options)
      .flatMap(doc => Observable.fromIterable(doc.get[BsonBinary]("bytes").map(_.getData())))
    ObservableDataBytes(obs)
  }

  def remove(
    name: String
  ) : Task[Unit] = {

    cltn
      .deleteManyT(Filters.eq("name", BsonString(name)))
      .map(_ => ())
  }

  //--------------------------------------------------------------------------
  // Helpers
  //--------------------------------------------------------------------------

  def buildExpireAt(
    expires: WebStore.Expires
  ) : BsonDateTime = {

    expires match {
      // Default and AfterMs are relative to the clock, so now = 1000 with AfterMs(500) gives 1500;
      // AtMs is already an absolute time in milliseconds.
      case Expires.Default     => BsonDateTime(clock.now + DefaultExpiryMS)
      case Expires.AfterMs(ms) => BsonDateTime(clock.now + ms)
      case Expires.AtMs(ms)    => BsonDateTime(ms)
    }
  }

  //--------------------------------------------------------------------------
  // Gravity action
  //--------------------------------------------------------------------------

  def buildHeaders(
      contentDisposition: String
  ): Option[Gravity.Header] = {

      // Any other value gives None, so the response sends no Content-Disposition header.
      val allowed = Set("inline", "attachment")
      if (allowed.contains(contentDisposition))
          Some(Gravity.Header("Content-Disposition", contentDisposition))
      else
          None
  }

  //==========================================================================
  // Serves a stored resource; the unmatched path is its URL-encoded name.
  //==========================================================================

  def run(
    request: GravityRequest
  ) : Task[GravityResponse] = {

    Task {
      val base = request.parameters.get("contentDisposition").flatMap(buildHeaders).toList
      // Drops the leading slash before decoding, so "/a%20b.txt" becomes the name "a b.txt".
      val path = URLDecoder.decode(request.unmatchedPath.toString().stripPrefix("/"), "UTF-8")
      val mimeType = MimeInfo.mimeType(Path(path))
      log.info(s"Loading $path with ${mimeType.value}")
      val contentType = Gravity.Header.ContentType(mimeType.value)
      // A name with no stored chunks gives an empty body here, not an error from this method.
      GravityResponse(
        headers = Gravity.Headers(contentType :: base),
        body = get(path)
      )
    }
  }
}
