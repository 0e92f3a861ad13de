/*
 * Inserts each incoming record into a MongoDB collection named by a string field of that record,
 * then emits one summary record with counts and elapsed time. build decodes the step JSON into
 * Info and returns a flow that calls run. run looks up the pool and sends the stream down the
 * one-at-a-time path or the batched path. Both paths resolve collections through a CollectionCache
 * and clean documents with safeFieldNames. buildPanel and savePanel map the same Info fields to
 * and from an editor panel.
 */
package ambience.etl.mongodb

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.*

import _root_.cats.implicits.*
import _root_.io.circe.*
import _root_.io.circe.generic.auto.*
import _root_.io.circe.syntax.*
import _root_.monix.eval.Task
import _root_.monix.reactive.Observable
import _root_.org.mongodb.scala.*
import _root_.org.mongodb.scala.bson.BsonInt64
import _root_.org.mongodb.scala.bson.BsonString
import _root_.org.mongodb.scala.bson.collection.immutable.*

import com.alvator.arch.*

import ambience.etl.*
import ambience.etl.serverui.*
import ambience.panel.Panel

object MongoDBWriterField extends PanelBuilder with LoggingHelper2:

  implicit val exeCxt: ExecutionContext = Elixir.get[SystemConfig].exeCxt
  lazy val clock: Clock = Elixir.get[Clock]

  /**
   * A batch is flushed after this window even if batchSize records have not arrived.
   */
  val BufferWindow = 15.seconds
  val EmptyRecordList: List[ETLRecord] = List()

  /**
   * buildPanel falls back to these defaults when the step JSON fails to decode.
   */
  final case class Info(pool: String  = "",
                        collectionField: String = "",
                        removeCollectionField: Boolean = true,
                        batchSize: Int  = 10000)

  val stepType = ETLStepType("mongodb.WriterField")

  /**
   * A decode failure becomes a BuildError through error(step, err); success yields a closure that
   * defers all work until a source Observable is supplied.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
  //================================================================================
    step.json.as[Info].bimap(err => error(step, err),
                             info => (from: Observable[ETLRecord]) => run(cxt)(info)(from))
  end build

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
  //=============================================================================================
    ConnectionPool.getPool(info.pool) match
      case Some(db) =>
        // Only a batchSize of exactly 1 takes the per-record path; every other value goes through
        // buffering.
        if info.batchSize == 1 then runOne(info, db, from) else runMany(cxt, info, db, from)
      case None => 
        // The pool is resolved when the flow runs, so a missing pool fails the stream rather than
        // the build.
        Observable.raiseError(ETLException(s"MongoDB pool ${info.pool} not available"))
  end run


  def runOne(info: Info, db: MongoDatabase, from: Observable[ETLRecord]): Observable[ETLRecord] =
  //=============================================================================================
    var counter   = 0L
    var skipped   = 0L
    var startTime = 0L

    val cltnCache = CollectionCache(db)

    val observable = 
      from.doOnStart(_ => Task{ startTime = clock.now } )
        .flatMap{ doc =>
          // A record without the collection field is not inserted and only increments skipped.
          val task = doc.get[BsonString](info.collectionField) match
            case Some(cltnField) =>
              val cltn = cltnCache.getCollection(cltnField.getValue())
              Task.fromFuture(cltn.insertOne(safeFieldNames(info)(doc)).toFuture())
                .map{ _ =>  
                  counter += 1L 
                }.map{ _ => EmptyRecordList.iterator }

            case None => 
              skipped += 1L
              Task{ EmptyRecordList.iterator }

          // Monix flatMap concatenates, so each insert finishes before the next record is
          // processed.
          Observable.fromIterator(task)
        }

    // Evaluated only after the stream has completed, so the totals are final
    def stats = 
      ETLRecord("count" -> BsonInt64(counter),
                "skipped" -> BsonInt64(skipped),
                "elapsedTime" -> BsonInt64(clock.now - startTime)
               )

    // Observable.eval defers stats until the upstream completes, so the totals are final.
    observable ++ Observable.eval(stats)
  end runOne


  def runMany(cxt: Builder.Context, info: Info, db: MongoDatabase,
              from: Observable[ETLRecord]): Observable[ETLRecord] =
  //====================================================================
    var skipped   = 0L
    var startTime = 0L

    import cxt.logT

    val cltnCache = CollectionCache(db)
    log.info(s"runMany writing into ${info.collectionField}")

    // Each batch holds up to batchSize records, or whatever arrived within BufferWindow.
    from.doOnStart(_ => Task{ startTime = clock.now } )
        .doOnError{ ex => logT(LogMessage.ErrorEx(s"Error detected: $ex", ex)) }
        .bufferTimedAndCounted(BufferWindow, info.batchSize)
        .flatMap{ docs => 
          // Group each batch by target collection; records without the collection field are skipped
          val inserts: Iterable[Future[Int]] =
            // The key is an Option, so all records lacking the field land in a single None group.
            docs.groupBy( _.get[BsonString](info.collectionField) )
              .map{ (cltnName, group) =>
                cltnName match
                  case Some(name) =>
                    val cltn = cltnCache.getCollection(name.getValue())
                    val safeDocs = group.map(safeFieldNames(info))
                    // Inserts for different collections in one batch run concurrently, and each
                    // counts the documents it sent.
                    if safeDocs.nonEmpty then cltn.insertMany(safeDocs).toFuture().map(_ => safeDocs.size)
                    else Future.successful(0)
                  case _ => 
                    skipped += group.size
                    Future.successful(0)
              }

          // The batch yields the sum of its groups. For example, groups of 3 and 2 give 5, and
          // foldLeft adds this into one total emitted on completion.
          Observable.fromFuture{ Future.sequence(inserts.toList).map( _.sum ) }
        }.foldLeft(0L){ (counter, size) => counter + size}
         .map( counter =>
               ETLRecord("count" -> BsonInt64(counter),
                         "skipped" -> BsonInt64(skipped),
                         "elapsedTime" -> BsonInt64(clock.now - startTime)
                        )
             )
  end runMany


  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
  //=========================================================================
    val info = step.json.as[Info].toOption.getOrElse(Info())
    import PanelItem.*
    val poolField = select("pool", "Database", Json.fromString(info.pool), MongoDBDefinition.Choices, true)        
    val collectionField = text("collectionField", "Collection Field", info.collectionField)
    val removeCollectionField = checkbox("removeCollectionField", "Remove Cltn. Field", info.removeCollectionField)    
    val batchField = integer("batchSize", "Batch Size", info.batchSize)

    Task{ Panel(List(poolField, collectionField, removeCollectionField, batchField)) }
  end buildPanel


  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
  //=======================================================================================================
    Task{ 
      // A decode failure returns the circe message; on success the step keeps its other fields and
      // gets the re-encoded Info.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }



  def safeFieldNames(info: Info)(doc: Document): Document =
  //=========================================================
    val base = MongoDBWriter.safeFieldNames(doc)
    // With collectionField "type", {type: "a", x: 1} goes into collection "a" as {x: 1} when
    // removal is on.
    if info.removeCollectionField then base - info.collectionField else base

end MongoDBWriterField
