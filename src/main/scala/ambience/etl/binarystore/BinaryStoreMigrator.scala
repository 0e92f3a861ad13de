/*
 * Copies binary content referenced from a MongoDB collection out of one binary store into another,
 * and writes the rewritten documents to a sibling collection named with a "_Migrated" suffix. Each
 * ETL record names the database, collection, source store and target store. getInput resolves
 * these fields into an Input, and run streams the collection's documents through migrate. migrate
 * walks documents and arrays recursively, and migrateCoord copies the content of any subdocument
 * whose store matches the source. The record is then annotated with success plus either a count or
 * an error.
 */
package ambience.etl.binarystore

import ambience.api.BinaryStore.{ContentId, Id, LocationId}
import ambience.api.{BinaryStore => bs}
import ambience.etl.Builder.Context
import ambience.etl.mongodb.ConnectionPool
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.framework.AWSS3BinaryStoreLocation
import cats.data.OptionT
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.mongodb.RichMongoCollection
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonArray, BsonDocument, BsonString, BsonValue}
import org.mongodb.scala.bson.{BsonBoolean, BsonInt64}
import org.mongodb.scala.bson.{
  BsonArray => ScalaBsonArray,
  BsonDocument => ScalaBsonDocument,
  BsonString => ScalaBsonString
}
import software.amazon.awssdk.core.sync.RequestBody
import software.amazon.awssdk.services.s3.model.PutObjectRequest

import java.util
import scala.jdk.CollectionConverters._

object BinaryStoreMigrator extends Builder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("binarystore.BinaryStoreMigrator")

  final case class Input(db: String, cltn: String, fromStoreName: String, toStoreName: String, toStore: bs.Location)

  lazy val api: bs = Elixir.get[bs]

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // mapEval processes incoming records one at a time, in order, each through run.
    Right((from: Observable[ETLRecord]) => from.mapEval((doc: ETLRecord) => run(cxt, doc)))

  def run(cxt: Context, doc: ETLRecord): Task[ETLRecord] =
    getInput(doc).flatMap {
      case Some(input) =>
        // A migration onto the same store name is rejected before any database is opened.
        if (input.fromStoreName == input.toStoreName)
          Task.now(doc.updated("success" -> BsonBoolean(false), "error" -> "From and To stores are the same"))
        else
          for {
            either <- run(cxt, input)
          } yield {
            either match {
              case Right(count) => doc.updated("success" -> BsonBoolean(true), "count" -> BsonInt64(count))
              case Left(msg)    => doc.updated("success" -> BsonBoolean(false), "error" -> msg)
            }
          }
      case None => Task.now(doc.updated("success" -> BsonBoolean(false), "error" -> "Missing input fields"))
    }

  def run(cxt: Context, input: Input): Task[Either[String, Long]] =
    ConnectionPool.getPool(input.db) match {
      case Some(db) =>
        val cltn   = new RichMongoCollection(db.getCollection[ETLRecord](input.cltn))
        val output = new RichMongoCollection(db.getCollection[ETLRecord](input.cltn + "_Migrated"))
        // The count is the number of documents streamed and written to the output collection, not
        // the number of content items copied.
        cltn.findO().mapEval(migrate(cxt, input, output)).countL.map(Right.apply)
      case None => Task(Left(s"Can't access database ${input.db}"))
    }

  def migrate(cxt: Context, input: Input, output: RichMongoCollection)(doc: ETLRecord): Task[Unit] =
    migrate(cxt, input, doc).flatMap(newDoc => output.insertOneT(newDoc).void)

  def migrate(cxt: Context, input: Input, doc: ETLRecord): Task[ETLRecord] =
    for {
      bd <- migrateDoc(cxt, input, doc.toBsonDocument)
    } yield ETLRecord(bd)

  /**
   * Documents and arrays are recursed into; every other BSON value is returned unchanged.
   */
  def migrate(cxt: Context, input: Input, bv: BsonValue): Task[BsonValue] =
    bv match {
      case doc: BsonDocument => migrateDoc(cxt, input, doc)
      case array: BsonArray  => migrateArray(cxt, input, array)
      case _                 => Task.now(bv)
    }

  def migrateDoc(cxt: Context, input: Input, bv: BsonDocument): Task[BsonDocument] = {
    val doc = ETLRecord(bv)
    val optCoord = for {
      store     <- doc.get[BsonString]("store").map(_.getValue)
      contentId <- doc.get[BsonString]("contentId").map(_.getValue)
    } yield Id(LocationId(store), ContentId(contentId))
    for {
      // The reference at this level is rewritten first. Then every field value, including the new
      // store and contentId strings, is migrated, so nested references are reached. Field order is
      // kept because Task.sequence preserves list order.
      newDoc <- optCoord match {
        case Some(coord) => migrateCoord(cxt, input, doc, coord)
        case None        => Task.now(doc)
      }
      newPairs <- Task.sequence(newDoc.toList.map { kv => migrate(cxt, input, kv._2).map(v => kv._1 -> v) })
    } yield ScalaBsonDocument(newPairs)
  }

  def migrateCoord(cxt: Context, input: Input, doc: ETLRecord, coord: Id): Task[ETLRecord] =
    // Only references to the source store are copied; references to any other store pass through
    // untouched.
    if (coord.locationId.value == input.fromStoreName) {
      bs.get(coord).flatMap {
        case Some(content) =>
          for {
            newContentId <- addPreservingContentId(input.toStore, coord.contentId, content)
          } yield {
            doc.updated("store" -> ScalaBsonString(input.toStoreName), "contentId" -> ScalaBsonString(newContentId.value))
          }
        // When the source has no content for the reference, a warning is logged and the document
        // is not rewritten. The result of cxt.logRecord is used in its place.
        case None =>
          log.warn(s"No content found for $coord")
          cxt.logRecord(doc, LogMessage.Warn(s"No content found for $coord"))
      }
    } else Task.now(doc)

  def migrateArray(cxt: Context, input: Input, bv: BsonArray): Task[BsonArray] =
    for {
      elems <- Task.sequence(bv.getValues.asScala.toList.map(v => migrate(cxt, input, v)))
    } yield ScalaBsonArray.fromIterable(elems)

  /**
   * The OptionT chain stops at the first missing string field. The target location is looked up
   * only when all four are present. An unknown target store also yields None, which run reports as
   * "Missing input fields".
   */
  def getInput(doc: ETLRecord): Task[Option[Input]] = {
    val optt = for {
      db            <- OptionT(Task.now(doc.get[BsonString]("db").map(_.getValue)))
      cltn          <- OptionT(Task.now(doc.get[BsonString]("cltn").map(_.getValue)))
      fromStoreName <- OptionT(Task.now(doc.get[BsonString]("fromStore").map(_.getValue)))
      toStoreName   <- OptionT(Task.now(doc.get[BsonString]("toStore").map(_.getValue)))
      toStore       <- OptionT(api.location(LocationId(toStoreName)))
    } yield Input(db, cltn, fromStoreName, toStoreName, toStore)
    optt.value
  }

  // Only S3 locations keep the original content id; other locations assign a new one
  def addPreservingContentId(loc: bs.Location, contentId: bs.ContentId, content: bs.Content): Task[bs.ContentId] =
    loc match {
      case aws: AWSS3BinaryStoreLocation => awsAdd(aws, contentId, content)
      case _                             => loc.add(content)
    }

  def awsAdd(loc: AWSS3BinaryStoreLocation, uuid: ContentId, content: bs.Content): Task[ContentId] =
    // The whole content is buffered in memory before upload. For example, chunks of 3 and 2 bytes
    // are concatenated into a 5-byte array, so Content-Length is "5".
    content.bytes.observable.toListL.flatMap { f =>
      val bytes         = f.toArray.flatten
      val contentLength = bytes.length.toLong
      val metadata      = new util.HashMap[String, String]()
      metadata.put("Content-Length", String.valueOf(contentLength))
      metadata.put("elxMetadata", content.metadata.noSpaces)
      loc
        .run { clientInfo =>
          val request = PutObjectRequest
            .builder()
            .bucket(clientInfo.bucket)
            .key(clientInfo.path + "/" + uuid.value)
            .metadata(metadata)
            .build()
          log.info(s"Writing $contentLength bytes to ${clientInfo.path}/${uuid.value}")
          clientInfo.client.putObject(request, RequestBody.fromBytes(bytes))
          uuid
        }
        .map {
          case Right(cId) => cId
          // A failed write throws. This fails the Task for this document and with it the whole
          // collection stream in run, so no count is reported.
          case Left(err) =>
            log(err)
            throw new RuntimeException(s"Can't add content: $err")
        }
    }
}
