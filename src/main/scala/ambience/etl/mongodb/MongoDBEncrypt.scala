/*
 * Runs an ETL step that encrypts chosen string fields in MongoDB documents with AES. Each incoming
 * record names a collection, a field list and a secret. Every not-yet-marked document in that
 * collection gets its string fields replaced with Base64 ciphertext and a timestamp marker, in a
 * single update. The step emits one record holding the summed modified count and the elapsed time.
 * Panel methods decode and re-encode the same Info config the build step reads.
 */
package ambience
package etl
package mongodb

import cats.implicits._
import com.alvator.arch._
import com.alvator.gravity.Gravity
import com.alvator.mongodb.{BsonETL, RichMongoDatabase}
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import java.security.MessageDigest
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.{IvParameterSpec, SecretKeySpec}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Updates
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.conversions.Bson

import scala.concurrent.ExecutionContext
import scala.jdk.CollectionConverters._

object MongoDBEncrypt extends PanelBuilder with LoggingHelper2 {
  /* configuration types */
  final case class Info
  (
    pool: String             = "",
    collectionField: String  = "",
    fieldsField: String      = "",
    secretField: String      = ""
  )

  val stepType = ETLStepType("mongodb.Encrypt")

  /**
   * Left when the step JSON doesn't decode as Info; otherwise a flow that defers pool lookup to
   * run time.
   */
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json.as[Info].left.map { err =>
      error(step)(err)
    }.map { info =>
      from => run(cxt)(info)(from)
    }
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Falls back to an empty Info so a broken config still renders an editable panel.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val poolField = PanelItem.select("pool", "Database", Json.fromString(info.pool), MongoDBDefinition.Choices, true)
    val collectionField = PanelItem.text("collectionField", "Collection Field", info.collectionField)
    val fieldsField = PanelItem.text("fieldsField", "Fields Array", info.fieldsField)
    val secretField = PanelItem.text("secretField", "Secret Field", info.secretField)

    Task.now(Panel(List(poolField, collectionField, fieldsField, secretField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(
      err => err.message,
      res => step.copy(json = res.asJson)
    )
  }

  /* run */

  val DefaultAlgorithm = "AES/CBC/PKCS5Padding"
  val Base64Encoder = Base64.getEncoder
  /**
   * Computed once at object load as the first 16 bytes of a SHA-256 digest (the AES block size),
   * so every encryptString call uses this same IV.
   */
  val IVParamSpec = new IvParameterSpec(hashSecret("Fixed IV Spec for repeatable encryption").take(16))

  implicit val exeCxt: ExecutionContext = Elixir.get[SystemConfig].exeCxt
  lazy val clock = Elixir.get[Clock]

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    ConnectionPool.getPool(info.pool) match {
      case Some(db) => doRun(cxt, new RichMongoDatabase(db), info, from)
      case None     => Observable.raiseError(ETLException(s"MongoDB pool ${info.pool} not available"))
    }

  def doRun(cxt: Context, db: RichMongoDatabase, info: Info, from: Observable[ETLRecord]): Observable[ETLRecord] =
    for {
      // The end time is read only after the fold below completes, so the elapsed time spans the
      // whole update pass.
      startTime <- Observable.eval(clock.now)
      count <- updateEveryOne(cxt, db, info, from)
      endTime <- Observable(clock.now)
    } yield ETLRecord("count" -> BsonInt64(count), "elapsedTime" -> BsonInt64(endTime - startTime))

  def updateEveryOne(cxt: Context, db: RichMongoDatabase, info: Info, from: Observable[ETLRecord]): Observable[Long] = {
    // Counts processed documents for progress logging, separate from the modified count returned.
    val count = monix.execution.atomic.AtomicLong(0L)

    // each incoming record names a collection, its fields and a secret; every document of that collection is encrypted
    val ret = for {
      doc      <- from
      // A missing or non-string collection or secret yields an empty Observable, silently skipping
      // that input record.
      cltnName <- Observable.fromIterable(BsonETL.get(doc, info.collectionField) flatMap extractString)
      secret   <- Observable.fromIterable(BsonETL.get(doc, info.secretField) flatMap extractString map buildSecretKeySpec)
      // Missing fields give Nil; documents then get only the marker set.
      fields   <- Observable(BsonETL.get(doc, info.fieldsField).toList flatMap extractStringArray)
      cltn     <- Observable(db.getRichCollection(cltnName))
      now      <- Observable(new BsonDateTime(clock.now));
      // Documents already carrying _elxEncrypted are skipped, so a rerun won't encrypt ciphertext
      // again.
      record   <- cltn.findO().filter(r => BsonETL.get(r, "_elxEncrypted").isEmpty)
      update   <- Observable(encrypt(secret, fields, record, now))
      ok       <- Observable.fromTask(cltn.updateOneT(Filters.eq("_id", record("_id")), update))
      _        <- Observable.fromTask(logProgress(cxt, count))
    } yield ok.getModifiedCount

    // Emits a single sum when the stream completes.
    ret.foldLeft(0L)(_ + _)
  }

  def logProgress(cxt: Context, count: monix.execution.atomic.AtomicLong): Task[Long] = {
    val nc = count.incrementAndGet()
    // Logs at every multiple of 100000, e.g. 200000, and otherwise returns the count without
    // logging.
    if (nc % 100000L == 0L) cxt.logT(LogMessage.Info(s"Processed $nc records")).as(nc) else Task.now(nc)
  }

  def extractString(bv: BsonValue) = bv match {
    case bs: BsonString => Some(bs.getValue)
    case _ => None
  }

  def extractStringArray(bv: BsonValue) = bv match {
    case bs: BsonArray => bs.getValues.asScala.flatMap(extractString).toList
    case _ => Nil
  }

  def hashSecret(s: String): Array[Byte] =
    MessageDigest.getInstance("SHA-256").digest(s.getBytes(Gravity.UTF_8))

  /**
   * Only fields holding a BsonString are encrypted. With fields ["a","b"], where a is a string and
   * b an int, this sets _elxEncrypted and a only.
   */
  def encrypt(secretKeySpec: SecretKeySpec, fields: List[String], document: ETLRecord, now: BsonDateTime): Bson = {
    val updates = fields flatMap { f =>
      BsonETL.get(document, f) match {
        case Some(bs: BsonString) => Some(Updates.set(f, encryptString(secretKeySpec, bs)))
        case _ => None
      }
    }

    Updates.combine((Updates.set("_elxEncrypted", now) :: updates):_*)
  }

  def encryptString(secretKeySpec: SecretKeySpec, text: BsonString): BsonString = {
    // A fresh Cipher per call, since Cipher objects keep mutable state between init and doFinal.
    val cipher = Cipher.getInstance(DefaultAlgorithm)
    cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, IVParamSpec)

    val bytes = cipher.doFinal(text.getValue.getBytes(Gravity.UTF_8))
    BsonString(Base64Encoder.encodeToString(bytes))
  }

  def buildSecretKeySpec(secret: String) =
    // The secret first passes through Crypt.encPrefixDecrypt with errOnUnencrypted off, then
    // SHA-256 turns it into a 32-byte AES-256 key whatever its length.
    new SecretKeySpec(hashSecret(Crypt.encPrefixDecrypt(secret, errOnUnencrypted = false)), "AES")
}
