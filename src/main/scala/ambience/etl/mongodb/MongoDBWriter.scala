/*
 * Writes incoming records into a MongoDB collection and emits one summary record holding the
 * insert count and the clock time the run took. The step's JSON decodes to Info, and run looks up
 * the named pool before choosing between per-record inserts (batchSize 1) and timed, counted
 * batches. buildPanel and savePanel edit the same three Info fields through a UI panel. Every
 * record's top-level field names are escaped before insert.
 */
package ambience
package etl
package mongodb

import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.RichMongoCollection
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.Document
import org.mongodb.scala.bson.BsonInt64
import scala.concurrent.duration._
import serverui._

object MongoDBWriter extends PanelBuilder with LoggingHelper2 {
  import ConnectionPool._

  lazy val clock = com.alvator.arch.Elixir.get[com.alvator.arch.Clock]

  /**
   * A partial batch is flushed after this window even if batchSize records have not yet arrived.
   */
  val BufferWindow = 15.seconds

  val EmptyRecordList = List.empty[ETLRecord]

  final case class Info(pool: String = "", collection: String = "", batchSize: Int = 10000)

  val stepType = ETLStepType("mongodb.Writer")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(
      err => error(step, err),
      info => run(cxt)(info)(_)
    )

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    getPool(info.pool) match {
      case Some(db) =>
        val cltn = new RichMongoCollection(db.getCollection(info.collection))
        if (info.batchSize == 1) runOne(info, cltn, from)
        else runMany(cxt, info, cltn, from)
      case None =>
        // An unknown pool name fails the stream instead of emitting a summary.
        Observable.raiseError(new ETLException(s"MongoDB pool ${info.pool} not available"))
    }

  def runOne(info: Info, cltn: RichMongoCollection, from: Observable[ETLRecord]): Observable[ETLRecord] =
    for {
      start_time <- Observable.eval(clock.now)
      count      <- insertEveryOne(cltn, from)
      // Read only after count is emitted, which happens when upstream completes, so the elapsed
      // time covers the whole run.
      end_time   <- Observable(clock.now)
    }
    yield ETLRecord("count" -> BsonInt64(count), "elapsedTime" -> BsonInt64(end_time - start_time))

  def runMany(cxt: Builder.Context, info: Info, cltn: RichMongoCollection, from: Observable[ETLRecord]): Observable[ETLRecord] =
    for {
      start_time <- Observable.eval(clock.now)
      count      <- insertBatches(cltn, info.batchSize, from)
      end_time   <- Observable(clock.now)
    }
    yield ETLRecord("count" -> BsonInt64(count), "elapsedTime" -> BsonInt64(end_time - start_time))

  def insertEveryOne(cltn: RichMongoCollection, from: Observable[ETLRecord]): Observable[Long] = {
    val ret =
      for {
        doc <- from
        ok  <- Observable.fromTask(cltn.insertOneT(safeFieldNames(doc)))
      }
      yield ok

    // Emits a single total once upstream completes.
    ret.count
  }

  def insertBatches(cltn: RichMongoCollection, batchSize: Int, from: Observable[ETLRecord]): Observable[Long] = {
    val ret: Observable[Long] =
      for {
        // A window with no records can yield an empty buffer, which insertBatch counts as 0
        // without calling MongoDB.
        docs  <- from.bufferTimedAndCounted(BufferWindow, batchSize)
        count <- insertBatch(cltn, docs)
      }
      yield count

    // Sums the per-batch counts into one value on completion; batches of 10000, 10000 and 3 give
    // 20003.
    ret.foldLeft(0L)(_ + _)
  }

  def insertBatch(cltn: RichMongoCollection, docs: Seq[ETLRecord]): Observable[Long] = {
    val ret =
      if (docs.nonEmpty)
        cltn.insertManyT(docs.map(safeFieldNames)).map(_ => docs.size.toLong)
      else Task.now(0L)

    Observable.fromTask(ret)
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json
    // Undecodable config falls back to defaults so the panel still renders.
    val info = json.as[Info].toOption.getOrElse(Info())

    getCollections(info.pool).map { cltns =>
      val poolField = PanelItem.select("pool", "Database", Json.fromString(info.pool), MongoDBDefinition.Choices, true)
      val collectionField = PanelItem.text("collection", "Collection", info.collection, cltns)
      val batchField = PanelItem.integer("batchSize", "Batch Size", info.batchSize)

      Panel(List(poolField, collectionField, batchField))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String,ETLStep]] = Task {
    results.as[Info].bimap(
      err =>  err.message,
      info => step.copy(json = info.asJson)
    )
  }

  private def getCollections(db: String): Task[List[String]] =
    // With no pool chosen yet, collection suggestions are skipped.
    if (db.isEmpty) Task(Nil)
    else getCollectionNames(db).map(_.toList.sorted)

  def safeFieldNames(doc: Document): Document =
    // Only top-level keys are rewritten; values, including nested documents, pass through
    // unchanged.
    Document(doc.toList.map { case (k, v) => safeFieldName(k) -> v })

  /**
   * Each leading dollar is stripped recursively and dots anywhere are replaced: "$$a.b" becomes
   * "<dollar><dollar>a<dot>b".
   */
  def safeFieldName(s: String): String = {
    val dollarsEscaped =
      if (s.startsWith("$")) "<dollar>" + safeFieldName(s.stripPrefix("$"))
      else s
    
    dollarsEscaped.replace(".", "<dot>")
  }
}
