/*
 * Defines an ETL step that, for each BSON document in the stream, reads a collection name from a
 * configured field and creates an index on that collection in a pooled MongoDB database, then
 * passes the document on unchanged. build decodes the step JSON into Info and hands it to run.
 * buildPanel and savePanel show and store the same Info through an editing panel.
 */
package ambience.etl.mongodb

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel.SelectChoice
import ambience.panel.{Panel => Pnl}
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.LogMessage.{Debug, Warn}
import com.alvator.mongodb.RichMongoCollection
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import org.bson.BsonString
import org.mongodb.scala.MongoCollection
import org.mongodb.scala.bson.collection.immutable.Document

object MongoDBCreateIndexField extends PanelBuilder with LoggingHelper2 {

  /**
   * Step settings decoded from the step JSON; the defaults give buildPanel an empty form when
   * decoding fails.
   */
  final case class Info(
      pool: String = "",
      collectionField: String = "",
      index: Json = EmptyJsonObject,
      options: Json = EmptyJsonObject
  )

  val stepType: ETLStepType = ETLStepType("mongodb.CreateIndexField")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info] match {
      case Left(err)   => error(step, err).asLeft
      case Right(info) => run(cxt)(info).asRight
    }

  def run(cxt: Context)(info: Info): BsonFlow =
    from =>
      // The pool is looked up once, when the flow is applied to a stream, not per document; if it
      // is missing, logStart logs a warning.
      ConnectionPool.getPool(info.pool) match {
        case Some(db) =>
          from.mapEval(
            doc =>
              BsonETL.get(doc, info.collectionField) match {
                case Some(cltnName: BsonString) =>
                  // Trimmed so a value of only spaces counts as empty and is skipped with a debug
                  // log.
                  val name: String = cltnName.getValue.trim

                  (if (name.nonEmpty) {
                     val cltn: MongoCollection[Document] =
                       db.getCollection(name)

                     // Each document makes its own createIndexT call, so documents naming the same
                     // collection request the same index again.
                     new RichMongoCollection(cltn)
                       .createIndexT(
                         ETLRecord(info.index.asJson.noSpaces),
                         MongoDBIndexOptions(info.options)
                       )
                       .flatMap(_ => cxt.logT(Debug(s"Index created on $name")))
                   }
                   else
                     cxt.logT(Debug("Collection name is empty"))
                  ).as(doc)

                // Covers both an absent field and a non-string value, such as a number.
                case _ =>
                  val msg: String =
                    s"No collection string field ${info.collectionField} found"

                  cxt.logT(Warn(msg)).void.as(doc)
              }
          )

        case None =>
          cxt.logStart(from, Warn(s"MongoDB pool ${info.pool} not available"))
      }

  /**
   * Lazy, so pool names are read on first use and then kept; pools added later will not be listed.
   */
  lazy val Choices: List[SelectChoice] =
    ConnectionPool
      .getPoolNames
      .toList
      .sorted
      .map(name => SelectChoice(name, Json.fromString(name)))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Pnl] = {
    val info: Info = step.json.as[Info].toOption.getOrElse(Info())
    val poolField: Pnl.Item =
      PanelItem.select(
        "pool",
        "Database",
        Json.fromString(info.pool),
        Choices
      )
    val collectionField: Pnl.Item =
      PanelItem.text("collectionField", "Collection Field", info.collectionField)
    val indexField: Pnl.Item =
      PanelItem.jsonEditor(
        "index",
        "Index JSON",
        info.index,
        10
      )
    val optionsField: Pnl.Item =
      PanelItem.jsonEditor(
        "options",
        "Options",
        info.options,
        10
      )

    Task.now(Pnl(List(poolField, collectionField, indexField, optionsField)))
  }

  def savePanel(
      cxt: PanelBuilder.Context,
      step: ETLStep,
      results: Json
  ): Task[Either[String, ETLStep]] =
    // On success the step JSON is replaced with re-encoded Info, so fields missing from the
    // results get their defaults.
    Task {
      results.as[Info] match {
        case Left(err)   => err.message.asLeft[ETLStep]
        case Right(info) => step.copy(json = info.asJson).asRight[String]
      }
    }
}
