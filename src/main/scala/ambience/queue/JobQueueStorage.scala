/*
 * Converts report-engine results to and from MongoDB BSON documents for the job queue. A success
 * becomes a metadata document that carries either the raw bytes inline or, for a large report, a
 * list of chunk ids that point into an overflow chunk store. A failure becomes a document holding
 * an error string and the job log. Decoding reverses this: it checks for an error first, then
 * reads the metadata, then takes the bytes from the inline field or reads the chunks back.
 * Settings and the overflow store are lazy, so they are resolved only on first use.
 */
package ambience
package queue

import scala.jdk.CollectionConverters._
import scala.util.Try
import java.io.ByteArrayOutputStream
import cats.data.EitherT
import monix.eval.Task

import Task.now
import com.typesafe.config.Config
import com.alvator.mongodb.MongoDB
import org.mongodb.scala.bson.{BsonArray, BsonDocument, BsonString, BsonInt64, BsonBinary}
import org.mongodb.scala.bson.collection.immutable.Document
import com.alvator.arch.{Elixir, FullDataBytes}
import com.alvator.arch.SyncDataBytes
import ambience.api.ReportEngine.Result
import ambience.api.ReportEngine.Report
import ambience.api.ReportEngine.ReportMetadata
import ambience.api.ReportEngine.Error
import ambience.api.BinaryStore
import ambience.queue.overflow.{MyAmbienceChunkDB, MyRepertoireChunkDB, MyBinaryStoreChunkDB}
import ambience.queue.overflow.JobOverflowChunkDB
import ambience.chunk.ChunkAPI.ChunkId
import ambience.module.ModuleControl

object JobQueueStorage {
  lazy val config = Elixir.get[Config]

  lazy val MaxChunkSize =
    config.getBytes("ambience.rml-engine.large-chunk-size").toInt

  lazy val ExpiryMs =
    config.getDuration("ambience.rml-engine.large-chunk-expiry").toMillis

  lazy val BinaryStoreLocation =
    // A missing setting becomes the empty string, which the store selection below reads as "no
    // binary store location configured".
    Try(config.getString("ambience.rml-engine.large-chunk-location"))
      .toOption.getOrElse("")

  lazy val mongoDB: MongoDB = Elixir.get

  // A configured binary store location takes precedence; otherwise the
  // storage depends on whether we are running as Ambience or Repertoire.
  lazy val overflowChunkDB: JobOverflowChunkDB = 

    if (BinaryStoreLocation.nonEmpty)
      new MyBinaryStoreChunkDB(BinaryStore.LocationId(BinaryStoreLocation), ExpiryMs)
    else if ( Elixir.get[ModuleControl].isAmbience )
      new MyAmbienceChunkDB(mongoDB, MaxChunkSize, ExpiryMs)
    else
      new MyRepertoireChunkDB(ExpiryMs)

  def reportToBson(result: Result): Task[Document] =
    result match {
      case Right(report) => reportToBson(report)
      case Left(error)   => buildError(error)
  }

  // Reports larger than MaxChunkSize are written to the overflow store
  // and referenced by chunk ids instead of being embedded.
  def reportToBson(report: Report): Task[Document] =
    // The threshold is checked against the length in the metadata, not the byte buffer. With
    // MaxChunkSize 1000000, a length of 1500000 is chunked, while a length of exactly 1000000
    // stays inline.
    if (report.metadata.length > MaxChunkSize) {
      overflowChunkDB.writeDataBytes(report.bytes)
        .flatMap { buildChunkedResponseDocument(report.metadata)(_) }
    }
    else buildSimpleResponseDocument(report)

  def bsonToReport(doc: Document): Task[Result] =
    (for {
      // EitherT stops at the first Left, so a document with an "error" field never has its
      // metadata or bytes read. That is why the error check must come first.
      _        <- EitherT(getError(doc))
      metadata <- EitherT(getMetadata(doc))
      bytes    <- EitherT(getDataBytes(doc))
    } yield Report(metadata, bytes)).value

  def buildSimpleResponseDocument(report: Report): Task[Document] =
    Task {
      // The "bytes" key is added to the metadata fields, giving the same document shape that
      // getMetadata and getDataBytes read back.
      buildMetadataDocument(report.metadata).updated(
        ( "bytes" -> BsonBinary(report.bytes.bytes) ) )
    }

  def buildChunkedResponseDocument
    (
      metadata: ReportMetadata
    )
    (
      chunkIds: List[ChunkId]
    )
    : Task[Document] =
    Task {
      buildMetadataDocument(metadata).updated(
        ( "chunkIds" ->
          BsonArray.fromIterable(chunkIds.map(c => BsonString(c.value))) ) )
    }

  def buildMetadataDocument(metadata: ReportMetadata): Document =
    Document(
      "filename"  -> BsonString(metadata.filename),
      "length"    -> BsonInt64(metadata.length),
      "mimeType"  -> BsonString(metadata.mimeType.value),
      "jobLog"    -> metadata.jobLog
    )

  def buildError(error: Error): Task[Document] = 
    Task {
      Document(
        "error"   -> BsonString(error.value),
        "jobLog"  -> error.jobLog
      )
    }

  def getError(doc: Document): Task[Either[Error, Unit]] = 
    Task {
      doc.get[BsonString]("error") match {
        case Some(err) => Left {
          // A stored error without a jobLog still decodes, with an empty job log.
          val jobLog = doc.get[BsonDocument]("jobLog")
                           .map(Document(_)).getOrElse(Document())
          Error(err.getValue, jobLog)
        }
        case None =>
          Right(())
      }
    }

  def getMetadata(doc: Document)
      : Task[Either[Error, ReportMetadata]] =
    Task {
      val opt =
        for {
          filename <- doc.get[BsonString]("filename").map(_.getValue)
          length   <- doc.get[BsonInt64]("length").map(_.getValue)
          mimeType <- doc.get[BsonString]("mimeType").map(_.getValue)
          jobLog   <- doc.get[BsonDocument]("jobLog").map(Document(_))
        } yield ReportMetadata(
                  filename, length, com.alvator.arch.MimeType(mimeType), jobLog
                )

      // The result is Left if any of the four fields is absent or has another BSON type. For
      // example, a length stored as Int32 rather than Int64 fails. The message includes the whole
      // document.
      opt toRight (Error("metadata missing from " + doc, Document()))
    }

  def getDataBytes
      (doc: Document)
      : Task[Either[Error, SyncDataBytes]] =
    // Inline bytes win over chunkIds when both are present. If neither is present, the result is a
    // Left rather than a failed Task.
    doc.get[BsonBinary]("bytes") match {
      case Some(bytes) =>
        now(Right(FullDataBytes(bytes.getData)))
      case None =>
        doc.get[BsonArray]("chunkIds") match {
          case Some(array) =>
            loadChunks(buildChunkIds(array)).map(Right(_))

          case None =>
            now(Left(Error("No storage found (bytes/chunkIds)", Document())))
        }
    }

  def buildChunkIds(arr: BsonArray): List[ChunkId] =
    // Entries that are not strings are dropped silently, so ["a", 5, "b"] gives the ids a and b.
    arr.getValues.asScala.collect {
      case bs: BsonString => ChunkId(bs.getValue)
    }.toList

  def loadChunks
    (chunkIds: List[ChunkId])
    : Task[SyncDataBytes] = {
      // All chunks are gathered in memory. The bytes are taken only inside map, after the read
      // Task has completed, so the buffer is complete by then.
      val baos = new ByteArrayOutputStream
      overflowChunkDB.readToOutputStream(chunkIds, baos)
        .map { _ => FullDataBytes(baos.toByteArray) }
    }
}
