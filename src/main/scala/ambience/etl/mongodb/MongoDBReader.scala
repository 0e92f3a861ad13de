/*
 * Reads MongoDB documents for each incoming ETL record and streams them back as records. getDef
 * decodes each record into one of three definition forms: an aggregation string, a JSON query
 * string, or BSON query and base documents. The first run looks up the named connection pool, and
 * the second run issues a find or an aggregate, applying a collation when one builds. For the
 * Plain and Alt forms, result documents are combined with a base document; the Agg form has none.
 * A decoding failure, a missing pool or an unparseable aggregation fails the stream.
 */
package ambience.etl.mongodb

import ambience.etl.Builder.Context
import ambience.etl._
import cats.implicits._
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2, SystemConfig}
import com.alvator.mongodb.{BsonUtils, RichMongoCollection}
import com.mongodb.client.model.Collation
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.{Json, parser}
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonDocument, BsonString}
import org.mongodb.scala.MongoDatabase
import org.mongodb.scala.bson.collection.immutable

import scala.concurrent.ExecutionContext

object MongoDBReader extends Builder with LoggingHelper2 {

  /**
   * Gives run and its caller one way to read pool, collection, base and collation, whichever form
   * getDef produced.
   */
  sealed trait WrappedDef {
    def pool: String    
    def collection: String
    def base: Option[immutable.Document]
    def optCollation: Option[Collation]
  }

  final case class Plain(mdb: MongoDBDefinition) extends WrappedDef {
    val pool: String       = mdb.pool 
    val collection: String = mdb.collection
    
    /**
     * The circe base is rendered compactly and reparsed as BSON, and Some is returned in every
     * case, so run always combines results with a base, even an empty one.
     */
    def base: Option[immutable.Document] = Some(immutable.Document(mdb.base.noSpaces))

    def optCollation: Option[Collation] = 
      mdb.collation.flatMap(spec => CollationSpec.build(spec))
  }
  
  final case class Alt(mdb: MongoDBAltDefinition) extends WrappedDef  {
    val pool: String       = mdb.pool 
    val collection: String = mdb.collection

    /**
     * This base is the BsonDocument built in getDef, which is already empty when the record had
     * none.
     */
    def base: Option[immutable.Document] = Some(immutable.Document(mdb.base))

    def optCollation: Option[Collation] = 
      mdb.collation.flatMap(in => CollationSpec.build(in))
  }
  
  final case class Agg(mdb: MongoDBAggregationDefinition) extends WrappedDef {
    val pool: String       = mdb.pool 
    val collection: String = mdb.collection

    /**
     * None tells run to emit aggregation results unchanged.
     */
    def base: Option[immutable.Document] = None

    def optCollation: Option[Collation] =
      mdb.collation.flatMap(spec => CollationSpec.build(spec))
  }

  /**
   * These are default-valued definitions, and getDef deep-merges each record's JSON over them.
   * Fields the record omits therefore keep their defaults; a record giving only pool, collection
   * and query keeps the default base and collation.
   */
  val MongoDBDefinitionJson: Json = MongoDBDefinition().asJson

  val MongoDBAggregationDefinitionJson =
    MongoDBAggregationDefinition().asJson

  /**
   * The lazy val defers the SystemConfig lookup until the execution context is first needed.
   */
  implicit lazy val exeCxt: ExecutionContext =
    Elixir.get[SystemConfig].exeCxt

  val stepType = ETLStepType("mongodb.Reader")

  /**
   * Building never fails and the step itself is not read, since every input record carries its own
   * definition.
   */
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = Right { from =>
    MongoDBReader.run(cxt)(from)
  }

  val getDef: Flow[ETLRecord, WrappedDef] =
    _.flatMap { doc =>
      // The checks run in a set order: an aggregation string wins over a query string, and a query
      // string wins over the BSON form. A record with both string fields is therefore read as an
      // aggregation.
      if (doc.get[BsonString]("aggregation").isDefined) {
        val json = BsonExtractJson.toJson(doc.toBsonDocument)

        MongoDBAggregationDefinitionJson.deepMerge(json).as[MongoDBAggregationDefinition] match {
          case Right(info) => Observable.now(Agg(info))

          case Left(err) =>
            Observable.raiseError(
              ETLJsonParsingException("Can't read MongoDBAggregationDefinition", json, err)
            )
        }
      }
      else if (doc.get[BsonString]("query").isDefined) {
        val json = BsonExtractJson.toJson(doc.toBsonDocument)

        MongoDBDefinitionJson.deepMerge(json).as[MongoDBDefinition] match {
          case Right(info) => Observable.now(Plain(info))

          case Left(err) =>
            Observable.raiseError(
              ETLJsonParsingException("Can't read MongoDBDefinition", json, err)
            )
        }
      }
      else {
        // Alternative form: query and base given as BSON documents
        val mdb = for {
          // Pool and collection must both be strings. If either is missing or has another type,
          // the comprehension yields None and the stream fails below.
          pool   <- doc.get[BsonString]("pool").map(_.getValue) 
          collection <- doc.get[BsonString]("collection").map(_.getValue) 
          // These Some-wrapped steps cannot fail: a missing query becomes an empty filter that
          // matches every document, and a missing base becomes empty.
          query <- Some(doc.get[BsonDocument]("query").getOrElse(new BsonDocument()))
          base <- Some(doc.get[BsonDocument]("base").getOrElse(new BsonDocument()))
        } yield MongoDBAltDefinition(pool, collection, query, base, doc.get[BsonDocument]("collation"))

        mdb match {
          case Some(info) => Observable.now(Alt(info))

          case None =>
            Observable.raiseError(
              new ETLException("Can't read alt MongoDBDefinition from " + doc.toJson())
            )
        }
      }
    }
    
  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // Each record may name a different pool, and flatMap concatenates each record's results in
    // input order.
    getDef(from).flatMap { info =>
      ConnectionPool.getPool(info.pool) match {
        case Some(db) => MongoDBReader.run(cxt, info, db)
        case None =>
          Observable.raiseError(
            new ETLException("MongoDB pool " + info.pool + " not available")
          )
      }
    }

  def run(cxt: Context, info: WrappedDef, db: MongoDatabase): Observable[ETLRecord] = {
    val cltn = new RichMongoCollection(db.getCollection(info.collection))
    val recs =
      info match {
        case Plain(mdb) =>
          // A query of only whitespace counts as blank and runs an unfiltered find instead of
          // being parsed.
          if(mdb.query.trim.nonEmpty)
            for {
              _   <- Observable.fromTask(cxt.logT(LogMessage.Info("String Query: " + mdb.query)))
              ret <- { 
                val a = cltn.cltn.find(BsonUtils.fromJson(mdb.query)) 
                // The collation is attached only when the spec built; otherwise the find runs
                // without one.
                Observable.fromReactivePublisher(
                  info.optCollation.map{collation => a.collation(collation)}.getOrElse(a)                
                )
              }
            } yield ret          
          else
            for {
              _   <- Observable.fromTask(cxt.logT(LogMessage.Info("Blank Query")))
              ret <- { 
                val a = cltn.cltn.find() 
                Observable.fromReactivePublisher(
                  info.optCollation.map{collation => a.collation(collation)}.getOrElse(a)                
                )
              }
            } yield ret          

        case Alt(mdb) =>
          for {
            _   <- Observable.fromTask(cxt.logT(LogMessage.Info("Bson Query: " + mdb.query.toJson)))
            ret <- { 
              val a = cltn.cltn.find(mdb.query) 
              Observable.fromReactivePublisher(
                info.optCollation.map{collation => a.collation(collation)}.getOrElse(a)                
              )
            }
          } yield ret          

        case Agg(mdb) => buildAgg(cxt, cltn, mdb, info.optCollation)
      }

    // Only Plain and Alt reach the Some branch, where each result is joined with the base
    // document.
    info.base match {
      case Some(base) =>
        recs.map(doc => base ++ doc)
      case _ => recs
    }
  }

  def buildAgg(cxt: Context, cltn: RichMongoCollection, mdb: MongoDBAggregationDefinition, optCollation: Option[Collation]): Observable[ETLRecord] =
    for {
      _ <- Observable.fromTask(cxt.logT(LogMessage.Info("Aggregation: " + mdb.aggregation)))

      steps <- {
        val t: Task[Vector[Json]] = parser.parse(mdb.aggregation) match {
          case Right(json) =>
            // The aggregation may be a JSON array of stages or a single stage object, and a single
            // object is wrapped into a one-element vector. Any other JSON value, such as a number,
            // gives an empty pipeline.
            Task.now(json.arrayOrObject[Vector[Json]](
              Vector.empty[Json],
              identity,
              obj => Vector(Json.fromJsonObject(obj))
            ))

          case Left(err) =>
            // A parse error is logged and then fails the stream.
            cxt.logT(LogMessage.Error("Can't parse aggregation: " + err)).flatMap(_ =>
              Task.raiseError[Vector[Json]](new ETLException("Can't parse aggregation: " + err))
            )
        }
        Observable.fromTask(t)
      }

      _ <- Observable.fromTask {
        // The parsed stages are re-rendered for the log, so stages {"$match":{}} and {"$limit":5}
        // log as [{"$match":{}},{"$limit":5}].
        val aggregation = steps.map(_.noSpaces).mkString("[", ",", "]")
        cxt.logT(LogMessage.Info("Bson Aggregation: " + aggregation))
      }

      ret <-  { 
        // Each stage is reparsed from compact JSON text into BSON, and disk use during aggregation
        // follows MongoDBCategory.AllowDiskUse.
        val p = steps.map(j => org.mongodb.scala.bson.BsonDocument(j.noSpaces)) 
        val a = cltn.cltn.aggregate(p).allowDiskUse(MongoDBCategory.AllowDiskUse)
        
        Observable.fromReactivePublisher(
          optCollation.map{collation => a.collation(collation)}.getOrElse(a)          
        )
      }
    } yield ret
}
