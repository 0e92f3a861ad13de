/*
 * For each incoming document, reads two string fields as the ends of a range, expands them into a
 * list of strings with DateRangeComputer, and sums one field over the documents of a MongoDB
 * collection whose key is in that list. The sum is written into the result field. build decodes
 * the step's JSON into Info and returns a stream transformer that calls run, while buildPanel and
 * savePanel show and store the same Info through a form. run reads the two ends with getString,
 * then buildResult runs an aggregation pipeline made by matchIn and overallSum. A missing
 * endpoint, an empty range, an unknown pool or an empty aggregation all give 0.
 */
package ambience
package etl
package mongodb

import scala.concurrent.ExecutionContext

import cats.implicits._
import com.alvator.arch.{Clock, Elixir, LoggingHelper2, LogMessage => LM, SystemConfig}
import com.alvator.mongodb.{BsonETL, RichMongoDatabase}
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonValue
import org.bson.conversions.Bson
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document

import etl.Builder.Context
import etl.serverui.{PanelBuilder, PanelItem}
import panel.Panel

object MongoDBAccumulator extends Builder with PanelBuilder with LoggingHelper2 {
	/**
	 * Every field defaults to an empty string so that buildPanel can fall back on Info() when the
	 * step JSON does not decode.
	 */
	case class Info
	 (pool      : String = "",
	  collection: String = "",
	  fromField : String = "",
	  toField   : String = "",
	  key       : String = "",
	  value     : String = "",
	  result    : String = ""
	 )

	override val stepType: ETLStepType = ETLStepType("mongodb.Accumulator")

	def build(implicit cxt: Context, step: ETLStep): Either[BuildError, Observable[Document] => Observable[Document]] =
		step.json.as[Info].bimap(err => error(step)(err), { info =>
			(from: Observable[Document]) => run(cxt, info, from)
		})

	def buildPanel(implicit cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
		val info = step.json.as[Info].toOption.getOrElse(Info())

		// Collection choices are fetched for the pool stored in the step, so they follow whichever
		// pool was last saved or submitted.
		MongoDBDefinition.getCollections(info.pool).map { cltns =>
			val poolField       = PanelItem.select("pool",       "Database",     Json.fromString(info.pool),
				MongoDBDefinition.Choices, submitOnChange = true)
			val collectionField = PanelItem.select("collection", "Collection",   Json.fromString(info.collection), cltns)
			val fromField       = PanelItem.text(  "fromField",      "From Field",   info.fromField)
			val toField         = PanelItem.text(  "toField",        "To Field",     info.toField)
			val key             = PanelItem.text(  "key",            "Cltn. Key",    info.key)
			val value           = PanelItem.text(  "value",          "Cltn. Value",  info.value)
			val result          = PanelItem.text(  "result",         "Result Field", info.result)

			Panel(List(poolField, collectionField, fromField, toField, key, value, result))
		}
	}

	def savePanel
	 (implicit cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
		Task(results.as[Info].bimap(_.message, { info => step.copy(json = info.asJson) }))

	def run(cxt: Context, info: Info, from: Observable[Document]): Observable[Document] =
		from.mapEval { doc =>
			val optRange = for {
				fromValue <- getString(cxt, doc, info.fromField)
				toValue   <- getString(cxt, doc, info.toField)
				list      <- Right(DateRangeComputer.range(fromValue, toValue))
				// An empty expansion stops here with LM.None, which is logged, and the document
				// then gets 0.
				range     <- if (list.isEmpty) Left(LM.None) else Right(list)
			} yield range

			val task = optRange match {
				case Right(range) => buildResult(cxt, info, range)

				// The failure is only logged: the document still passes on, with None turned into
				// 0 below.
				case Left(msg)    => cxt.logT(msg).as(None)
			}

			task.map { optResult =>
				BsonETL.put(doc, info.result, optResult.getOrElse(BsonInt64(0)))
			}
		}

	val emptyResult: Task[Some[BsonInt64]] = Task.now(Some(BsonInt64(0)))

	def buildResult(cxt: Context, info: Info, range: List[String]): Task[Option[BsonValue]] =
		if (range.isEmpty) emptyResult
		else
			ConnectionPool.getPool(info.pool).map { db =>
				val cltn     = new RichMongoDatabase(db).getRichCollection(info.collection)
				// With key "k", range ["a","b"] and value "v", the pipeline is
				// [{$match:{k:{$in:["a","b"]}}},{$group:{_id:null,result:{$sum:"$v"}}}].
				val pipeline = List(matchIn(info.key, range), overallSum(info.value))
				for {
					_      <- cxt.logT(LM.Debug(pipeline.map(_.toBsonDocument().toJson).mkString("[", ",", "]")))
					optDoc <- cltn.aggregateO(pipeline).firstOptionL
					ret    <- optDoc match {
								// Grouping on a null _id folds every matched document into at most
								// one output, whose "result" field holds the sum.
								case Some(doc) => Task.now(doc.get("result"))
								case None      => cxt.logT(LM.Debug("Aggregation returned no result")).as(None)
							}
				} yield ret
			}
				.getOrElse(emptyResult)

	def matchIn(key: String, range: List[String]): Bson =
		BsonDocument(q("match") ->
			BsonDocument(key ->
				BsonDocument(q("in") ->
					BsonArray.fromIterable(range.map(BsonString.apply)))))

	def overallSum(value: String): Bson =
		BsonDocument(q("group") -> BsonDocument("_id" -> BsonNull(),
			"result" -> BsonDocument(q("sum") -> q(value))))

	/**
	 * A missing field or a non-string value gives Left, with a debug message that shows what was
	 * found.
	 */
	def getString(cxt: Context, doc: Document, name: String): Either[LM, String] = BsonETL.get(doc, name) match {
		case Some(s: BsonString) => Right(s.getValue)
		case other               =>
			Left(LM.Debug(s"Expected string field $name got: $other"))
	}

	// Prefixes a field or operator name with "$" for use in aggregation stages
	def q(s: String): String = "$" + s

	lazy val clock : Clock            = Elixir.get[Clock]
	val exeCxt     : ExecutionContext = Elixir.get[SystemConfig].exeCxt
}
