/*
 * Purges old recycle-bin entries, then deletes chunk documents in RepositoryChunks that no file
 * record in Repository or RepositoryRecycleBin still references. build decodes Info from the step
 * JSON into a flow; the flow acts once, on the first incoming record, and only when
 * CleanHelper.hasModLifecycle allows it. clean purges the bin first, then gathers referenced chunk
 * ids, deletes unreferenced chunks in batches and rechecks that referenced ids still exist. It
 * emits one record holding the bin result, the deleted-chunk count and the elapsed time, and the
 * panel methods read and write elapsedDays.
 */
package ambience
package etl
package amb

import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import com.alvator.arch.LogMessage
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import com.alvator.arch.Elixir.*
import com.alvator.arch.LoggingHelper2
import com.alvator.coredata.AggregationBuilder
import io.circe.*
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonDocument, BsonInt32, BsonInt64, BsonString, BsonValue}
import org.mongodb.scala.model.Filters

import cats.implicits.*
import org.mongodb.scala.bson.conversions.Bson

object CleanRepository extends PanelBuilder, LoggingHelper2:
  lazy val mongoDB: MongoDB = get[MongoDB]

  val chunks = new RichMongoCollection(mongoDB.database.getCollection("RepositoryChunks"))

  val stepType: ETLStepType = ETLStepType("amb.CleanRepository")

  final case class Info(elapsedDays: Int = 30)

  /**
   * A decode failure becomes a BuildError through error(step, _); success gives a function from
   * the input stream to run's output stream.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(
      error(step, _),
      info => run(cxt)(info)(_)
    )

// ---------------------------------------- building config panel

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // Undecodable JSON falls back to the default of 30 days, so the panel always opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task {
      Panel(List(PanelItem.integer("elapsedDays","Keep (Days)", info.elapsedDays)))
    }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String,ETLStep]] =
    Task {
      results.as[Info].bimap(
        err => err.message,
        info => step.copy(json = info.asJson)
      )
    }
// ---------------------------------------- running the step

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // take(1) means at most one record comes out: an empty input emits nothing, and every record
    // after the first is dropped.
    from
      .take(1)
      .flatMap(_ => Observable.fromTask(CleanHelper.hasModLifecycle(cxt)))
      .flatMap(allowed =>
        if allowed then
          Observable.fromTask(clean(cxt, info.elapsedDays))
            .map(result => result)
        else
          Observable.empty[ETLRecord]
      )

  def clean(cxt: Builder.Context, elapsedDays: Long): Task[ETLRecord] =
    for {
      start <- Task { System.currentTimeMillis() }
      // The bin is purged before referenced ids are gathered, so chunks used only by purged
      // entries become unreferenced within the same run.
      doc1  <- cleanBin(cxt, elapsedDays)
      doc2  <- cleanChunks(cxt)
    } yield
      doc1 ++ doc2 ++ ETLRecord(
        "elapsedTime" -> BsonInt64(System.currentTimeMillis() - start)
      )

  def cleanBin(cxt: Builder.Context, elapsedDays: Long): Task[ETLRecord] =
    val cltn = new RichMongoCollection(mongoDB.database.getCollection("RepositoryRecycleBin"))
    // Days become milliseconds with a floor of one day: 30 gives 2,592,000,000, while 0 or a
    // negative value gives 86,400,000.
    CleanHelper.clean(cxt, cltn, "deleted", math.max(1L, elapsedDays) * 24L * 60L * 60L * 1000L)

  def cleanChunks(cxt: Builder.Context): Task[ETLRecord] =
    for {
      _       <- cxtlog(cxt, "cleanChunks starting")
      usedIds <- loadUsedIds(cxt)
      ret     <- removeUnusedChunks(cxt, usedIds)
      _       <- cxtlog(cxt, "cleanChunks completed")
      // The smoke test reuses the same id set after deletion and only logs; it never changes the
      // returned record.
      _       <- smokeTest(cxt, usedIds)
    } yield ret

  def loadUsedIds(cxt: Builder.Context): Task[Set[String]] =
    for {
      // Both collections count as referenced, so files still in the recycle bin keep their chunks.
      as <- getIds(new RichMongoCollection(mongoDB.database.getCollection("Repository")))
      bs <- getIds(new RichMongoCollection(mongoDB.database.getCollection("RepositoryRecycleBin")))
      _  <- cxt.logT(LogMessage.Info(s"cleanChunks retaining ${as.size} repository chunks and ${bs.size} recycle bin chunks"))
    } yield as ++ bs

  def getIds(cltn: RichMongoCollection): Task[Set[String]] =
    // The pipeline keeps only documents of type "file", projects chunkIds and unwinds them, so
    // each output document carries a single chunk id.
    cltn
      .aggregateO(List(
        BsonDocument(AggregationBuilder.`match`(Json.obj("type" -> Json.fromString("file"))).noSpaces),
        BsonDocument(AggregationBuilder.project(List("chunkIds")).noSpaces),
        BsonDocument("$unwind" -> "$chunkIds")
      ))
      .flatMap(getChunkId)
      .toListL
      .map(_.toSet)

  def getChunkId(doc: ETLRecord): Observable[String] =
    // Documents without a string chunkIds value contribute no id.
    Observable.fromIterable(doc.get[BsonString]("chunkIds").map(_.getValue))

  def removeUnusedChunks(cxt: Builder.Context, usedIds: Set[String]): Task[ETLRecord] =
    // Chunks whose _id is not a string are dropped by toString, so they are never deleted.
    chunks
      .distinctO[BsonValue]("_id")
      .flatMap(bv => toString(bv))
      .filterNot(usedIds.contains)
      .toListL
      .flatMap { (unused: List[String]) =>
        // The count is taken from the list of unreferenced ids before any deletion runs.
        cxtlog(cxt, s"cleanChunks discarding ${unused.size}")
          .flatMap(_ => deleteChunks(cxt, unused))
          .map( _ =>
            ETLRecord(
              "deletedChunks" -> BsonInt32(unused.length)
            )
          )
      }

  def toString(bv: BsonValue): Observable[String] =
    if bv.isString then
      Observable.now(bv.asString.getValue)
    else
      Observable.empty[String]

  def deleteChunks(cxt: Builder.Context, remaining: List[String]): Task[Unit] =
    if remaining.isEmpty then
      Task.unit
    else
      // A list of 1,203 ids is deleted as 500, 500 and then 203 in sequence; an empty list does
      // nothing.
      val (now, next) = remaining.splitAt(500)
      for
        _ <- deleteChunk(cxt, now)
        _ <- deleteChunks(cxt, next)
      yield ()

  def deleteChunk(cxt: Builder.Context, ids: List[String]): Task[Unit] =
    val filter: Bson = Filters.in("_id", ids.map(BsonString(_))*)
    for {
      _ <- cxtlog(cxt, s"Deleting ${ids.length} chunks")
      _ <- chunks.deleteManyT(filter)
    } yield ()

  def cxtlog(cxt: Builder.Context, msg: String): Task[Unit] =
    for {
      _ <- cxt.logT(LogMessage.Info(msg))
    } yield {
      // Each message goes to both the step's context log and the local logger.
      log.info(msg)
    }

  def smokeTest(cxt: Builder.Context, usedIds: Set[String]): Task[Unit] =
    for {
      exists  <- chunks
                  .distinctO[BsonValue]("_id")
                  .flatMap(
                    bv =>
                      if bv.isString then
                        Observable.now(bv.asString.getValue)
                      else
                        Observable.empty[String]
                  )
                  .filter(usedIds.contains)
                  .toListL
      // Ids that are still referenced but absent from RepositoryChunks are reported as warnings
      // only, one line per missing id.
      missing =  usedIds -- exists.toSet
      _ <- if missing.nonEmpty then
             for {
               _ <- cxt.logT(LogMessage.Warn("Chunk integrity test failed"))
             } yield {
               log.warn(s"Chunk integrity test failed. The following chunkIds are not found:")
               missing.foreach(id => log.warn(s"chunkId: $id"))
             }
           else
             for {_ <- cxtlog(cxt, "Chunk integrity test passed")} yield ()
    } yield ()
