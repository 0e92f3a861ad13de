/*
 * Decrypts selected fields of MongoDB documents as an ETL step. For each incoming record it reads
 * a pool collection name, a secret and a field list from named fields of that record. It then
 * scans that collection for documents carrying the _elxEncrypted marker and rewrites each one with
 * the decrypted values and the marker removed. The run emits one record holding the total modified
 * count and the elapsed milliseconds. Info is edited through the panel methods and parsed again in
 * build.
 */
package ambience
package etl
package mongodb

import ambience.etl.serverui.PanelBuilder
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{Clock, Crypt, Elixir, LoggingHelper2, SystemConfig, LogMessage}
import com.alvator.mongodb.BsonETL._
import com.alvator.mongodb.RichMongoDatabase
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.{IvParameterSpec, SecretKeySpec}
import monix.eval.Task
import monix.execution.atomic.AtomicLong
import monix.reactive.Observable
import org.bson.conversions.Bson
import org.mongodb.scala.bson.{BsonArray, BsonDateTime, BsonInt64, BsonString, BsonValue}
import org.mongodb.scala.model.{Filters, Updates}
import scala.concurrent.ExecutionContext
import scala.jdk.CollectionConverters._

object MongoDBDecrypt extends PanelBuilder with LoggingHelper2 {
  import etl.serverui.PanelItem
  import com.alvator.gravity.Gravity.UTF_8

  /**
   * Taken from MongoDBEncrypt, so decryption uses the same cipher algorithm and IV as that object.
   */
  val DefaultAlgorithm : String = MongoDBEncrypt.DefaultAlgorithm
  val Base64Decoder    : Base64.Decoder = Base64.getDecoder
  val IVParamSpec      : IvParameterSpec = MongoDBEncrypt.IVParamSpec

  /**
   * Each field except pool names a field of the incoming record to read, not the value itself.
   */
  final case class Info (
    pool: String = "",
    collectionField: String = "",
    fieldsField: String = "",
    secretField: String = ""
  )

  implicit val exeCxt : ExecutionContext = Elixir.get[SystemConfig].exeCxt
  lazy val clock : Clock = Elixir.get[Clock]

  val stepType: ETLStepType = ETLStepType("mongodb.Decrypt")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A JSON decode failure becomes a BuildError, and success yields run partially applied as the
    // flow.
    step.json.as[Info].bimap(error(step) _, run(cxt) _)

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable step JSON falls back to an empty Info, so the panel still renders with blank
    // inputs.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val poolField = PanelItem.select(
      "pool",
      "Database",
      Json.fromString(info.pool),
      MongoDBDefinition.Choices,
      displayEmpty = true
    )

    val collectionField = PanelItem.text(
      "collectionField", "Collection Field", info.collectionField
    )
    val fieldsField = PanelItem.text(
      "fieldsField", "Fields Array", info.fieldsField
    )
    val secretField = PanelItem.text(
      "secretField", "Secret Field", info.secretField
    )

    Task.now(
      Panel(poolField :: collectionField :: fieldsField :: secretField :: Nil)
    )
  }

  def savePanel(
    cxt: PanelBuilder.Context,
    step: ETLStep,
    results: Json
  ) : Task[Either[String, ETLStep]] = Task(
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  )

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    ConnectionPool.getPool(info.pool) match {
      case Some(db) =>
        doRun(cxt, new RichMongoDatabase(db), info, from)
      case None =>
        // An unknown pool fails the stream before any record is read.
        Observable.raiseError(
          new ETLException(s"MongoDB pool ${info.pool} not available")
        )
    }

  def doRun(
    cxt: Builder.Context,
    db: RichMongoDatabase,
    info: Info,
    from: Observable[ETLRecord]
  ): Observable[ETLRecord] = for {
    startTime <- Observable.eval(clock.now)
    count <- updateEveryOne(cxt, db, info, from)
    // Evaluated only after updateEveryOne emits its single folded count, so the elapsed time
    // covers the whole pass.
    endTime <- Observable(clock.now)
  } yield ETLRecord("count" -> BsonInt64(count), "elapsedTime" -> BsonInt64(endTime - startTime))

  def updateEveryOne(
    cxt: Builder.Context,
    db: RichMongoDatabase,
    info: Info,
    from: Observable[ETLRecord]
  ): Observable[Long] = {
    // Shared by every input record and used only for progress logging, separate from the summed
    // modified counts.
    val count = AtomicLong(0L)

    val ret = for {
      doc <- from

      // A missing or non-string collection or secret yields an empty Observable, so that input
      // record is silently skipped.
      cltnName <- Observable.fromIterable(get(doc, info.collectionField).flatMap(extractString))
      secret <- Observable.fromIterable(get(doc, info.secretField).flatMap(extractString).map(buildSecretKeySpec _))
      // A missing or non-array fields value gives an empty list, and then the update only removes
      // the marker.
      fields <- Observable(get(doc, info.fieldsField).toList.flatMap(extractStringArray _))
      cltn <- Observable(db.getRichCollection(cltnName))

      now <- Observable(new BsonDateTime(clock.now))

      // Scans the whole collection, and documents without the marker are skipped, so a rerun does
      // not decrypt twice.
      record <- cltn.findO().filter(r => get(r, "_elxEncrypted").isDefined)
      update <- Observable(decrypt(secret, fields, record, now))
      // Each update targets one _id, so its modified count is 0 or 1.
      ok <- Observable.fromTask(cltn.updateOneT(Filters.eq("_id", record("_id")), update))
      _ <- Observable.fromTask(logProgress(cxt, count))
    } yield ok.getModifiedCount

    // Emits a single sum when the stream completes, or 0 when nothing matched.
    ret.foldLeft(0L)(_ + _)
  }

  def logProgress(cxt: Builder.Context, count: AtomicLong): Task[Long] = {
    val nc = count.incrementAndGet()
    // Logs only at multiples of 100000, such as 100000 and 200000.
    if (nc % 100000L === 0L) cxt.logT(LogMessage.Info(s"Processed ${nc} records")).as(nc)
    else Task.now(nc)
  }

  def extractString(bv: BsonValue): Option[String] =
    bv match {
      case bs: BsonString => Some(bs.getValue)
      case other => None
    }

  def extractStringArray(bv: BsonValue): List[String] =
    bv match {
      case ba: BsonArray => ba.getValues.asScala.flatMap(extractString _).toList
      case other => List.empty[String]
    }

  def hashSecret(s: String): Array[Byte] =
    // SHA-256 always yields 32 bytes, giving an AES-256 key.
    MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8))

  // Replaces each string field with its decrypted value and drops the encryption marker
  def decrypt(
    secretKeySpec: SecretKeySpec,
    fields: List[String],
    document: ETLRecord,
    now: BsonDateTime
  ): Bson = {
    val updates = fields.flatMap(
      f => get(document, f) match {
        // Fields that are missing or not strings get no set, so they stay unchanged.
        case Some(bs: BsonString) => Some(Updates.set(f, decryptString(secretKeySpec, bs)))
        case other => None
      }
    )

    // The unset comes first and is always included, even when no field matched.
    Updates.combine(Updates.unset("_elxEncrypted") :: updates: _*)
  }

  def decryptString(secretKeySpec: SecretKeySpec, text: BsonString): BsonString = {
    // A new Cipher per call, since Cipher instances hold state and are not thread-safe.
    val cipher = Cipher.getInstance(DefaultAlgorithm)
    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, IVParamSpec)
    // Bad Base64 or a wrong key or padding throws here, which fails the whole stream.
    val bytes = cipher.doFinal(Base64Decoder.decode(text.getValue))
    BsonString(new String(bytes, UTF_8))
  }

  def buildSecretKeySpec(secret: String): SecretKeySpec =
    // The stored secret goes through Crypt.encPrefixDecrypt with errOnUnencrypted off and is then
    // hashed into the key.
    new SecretKeySpec(hashSecret(Crypt.encPrefixDecrypt(secret, errOnUnencrypted=false)), "AES")
}
