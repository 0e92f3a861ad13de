/*
 * Shared helpers for the ETL steps that read, write and delete binary content. The object
 * registers its seven step builders under one category. Its EitherT-over-Task helpers read a
 * location id and a content id from record fields and resolve them against a BinaryStore that is
 * fetched lazily. They also turn stored content into records, and records into content, using a
 * "bytes" binary plus optional "filename" and "mimeType" strings. Failed lookups come back as Left
 * messages, so callers can chain them in for-comprehensions that stop at the first missing field
 * or entry.
 */
package ambience
package etl
package binarystore

import ambience.api.BinaryStore
import ambience.api.BinaryStore.{Content, ContentId, Location, LocationId}
import ambience.bson.BsonETL
import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.{ Elixir, FullDataBytes, LogMessage }
import com.alvator.json.JsonLens._
import io.circe.Json
import monix.eval.Task
import monocle.Optional
import org.mongodb.scala.bson.{
  BsonBinary,
  BsonDocument,
  BsonString
}

object BinaryStoreCategory extends ETLNodeCategory {

  /**
   * Resolved from Elixir on first use, so a BinaryStore must be available there before any store
   * or content helper runs.
   */
  lazy val binaryStore: BinaryStore = Elixir.get[BinaryStore]

  lazy val all = List(
    BinaryStoreDeleter,
    BinaryStoreReader,
    BinaryStoreWriter,
    BinaryStoreDeleterField,
    BinaryStoreMigrator,
    BinaryStoreReaderField,
    BinaryStoreWriterField
  )

  lazy val availableSteps = all

  lazy val definition = ETLStepCategory(
    "Category.binarystore",
    availableSteps.map(builder => builder.stepType)
  )

  /**
   * The steps can only be found through StepBuilderRegistry after this has run; each builder in
   * availableSteps is registered once per call.
   */
  def register(): Unit =
    availableSteps.foreach(StepBuilderRegistry.register)

  def getLocation(
    doc: ETLRecord,
    storeField: String
  ): EitherT[Task, String, Location] = for {
    // Field parsing is wrapped in Task, and a Left here skips the store lookup altogether.
    store    <- EitherT(Task(getLocationId(doc, storeField)))
    location <- getLocation(store)
  } yield location

  def getLocation(locId: LocationId): EitherT[Task, String, Location] = EitherT {
    binaryStore.location(locId).map(_.toRight(s"Location ${locId.value} not found"))
  }

  def getContent(
    doc: ETLRecord,
    contentIdField: String,
    location: Location
  ): EitherT[Task, String, Content] = for {
    contentId <- EitherT(Task(getContentId(doc, contentIdField)))
    content   <- getContent(location, contentId)
  } yield content

  def getContent(
    location: Location,
    contentId: ContentId
  ): EitherT[Task, String, Content] = EitherT {
    location.get(contentId).map(_.toRight(s"Content ${contentId.value} not found"))
  }

  /**
   * Only a BSON string is accepted: any other value type gives an "Invalid" message, and an absent
   * field gives a "Missing" one.
   */
  def getLocationId(doc: ETLRecord, storeField: String): Either[String, LocationId] =
    BsonETL.get(doc, storeField) match {
      case Some(bs: BsonString) => Right(LocationId(bs.getValue))
      case Some(value)          => Left(s"Invalid storeField ($storeField) value: $value")
      case _                    => Left(s"Missing storeField ($storeField)")
    }

  def getContentId(doc: ETLRecord, contentIdField: String): Either[String, ContentId] =
    BsonETL.get(doc, contentIdField) match {
      case Some(bs: BsonString) => Right(ContentId(bs.getValue))
      case Some(value)          => Left(s"Invalid contentIdField ($contentIdField) value: $value")
      case _                    => Left(s"Missing contentIdField ($contentIdField)")
    }

  def contentToRecord(cxt: Builder.Context, content: Content): EitherT[Task, String, ETLRecord] = EitherT {
    for {
      _   <- cxt.logT(LogMessage.Info(s"Read ${content.metadata.noSpaces}"))
      // Drains the whole byte stream into memory and joins its chunks in order, so chunks [1,2]
      // and [3] become [1,2,3].
      ret <- content.bytes.observable.toListL.map(_.toArray.flatten).map { bytes =>
        val bson: BsonDocument = BsonDocument(
          "bytes" -> BsonBinary(bytes)
        )

        // filename and mimeType are copied only when the metadata holds them as strings, the same
        // keys that buildMetadata writes.
        Filename.getOption(content.metadata).foreach(filename => bson.append("filename", BsonString(filename)))
        MimeType.getOption(content.metadata).foreach(mimeType => bson.append("mimeType", BsonString(mimeType)))

        Right(ETLRecord(bson))
      }
    } yield ret
  }

  def deleteContent(
    cxt: Builder.Context,
    location: Location,
    contentId: ContentId
  ): EitherT[Task, String, Unit] = EitherT {
    // The log entry is written only after remove has completed, and the value remove returns is
    // discarded.
    location.remove(contentId).flatMap { _ =>
      cxt.logT(LogMessage.Info(s"Deleted ${location.id}:${contentId.value}")).as(().asRight[String])
    }
  }

  def write(location: Location, content: Content): EitherT[Task, String, ContentId] = EitherT {
    for {
      id <- location.add(content)
    } yield id.asRight[String]
  }

  def getBytes(doc: ETLRecord): EitherT[Task, String, Array[Byte]] = EitherT {
    // Gives a Left when no BsonBinary "bytes" field is found, so records produced by
    // contentToRecord always pass this check.
    Task(doc.get[BsonBinary]("bytes").map(_.getData).toRight("No bytes binary field available"))
  }

  def buildContent(cxt: Builder.Context, doc: ETLRecord, bytes: Array[Byte]): EitherT[Task, String, Content] = {
    val metadata = buildMetadata(doc, bytes)
    EitherT {
      cxt
        .logT(LogMessage.Info(s"Writing ${metadata.noSpaces}"))
        .map(_ => Content(FullDataBytes(bytes), metadata).asRight[String])
    }
  }

  /**
   * Example: 5 bytes and a filename of "a.txt" give {"length":5,"filename":"a.txt"}, and fields
   * missing from the record are left out rather than set to null.
   */
  def buildMetadata(doc: ETLRecord, bytes: Array[Byte]): Json = {
    val optFilename = doc.get[BsonString]("filename").map(s => Json.fromString(s.getValue))
    val optMimeType = doc.get[BsonString]("mimeType").map(s => Json.fromString(s.getValue))

    Json.obj(
      Seq(
        Some("length" -> Json.fromLong(bytes.length.toLong)),
        optFilename.map("filename" -> _),
        optMimeType.map("mimeType" -> _)
      ).flatten: _*
    )
  }

  /**
   * Optics over top-level string fields; a missing field or a non-string value yields None.
   */
  val Filename: Optional[Json, String] = root.filename.string
  val MimeType: Optional[Json, String] = root.mimeType.string
}
