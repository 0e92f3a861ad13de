/*
 * Builds an ETL step that lists the collections of a named connection pool and emits a tagged copy
 * of each incoming BSON document per collection. build decodes the step JSON into Info and hands
 * it to run, or maps a decode failure to a BuildError. buildPanel and savePanel round-trip the
 * pool choice through a one-field select panel.
 */
package ambience.etl.mongodb

import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, ETLStep, ETLStepType}
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

object MongoDBListCltns extends PanelBuilder {

  final case class Info(pool: String = "")

  override val stepType: ETLStepType = ETLStepType("mongodb.ListCltns")

  /**
   * Being lazy, the pool names are read and sorted once on first access and then reused.
   */
  lazy val Choices: List[SelectChoice] =
    ConnectionPool.getPoolNames.toList.sorted
      .map(name => SelectChoice(name, Json.fromString(name)))

  override def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step), run(cxt))

  // Emits every incoming document once per collection of the chosen pool, tagged with pool and collection names
  def run(cxt: Context)(info: Info): BsonFlow =
    from =>
      for {
        // When no pool matches the name, this yields nothing, so the input stream is never
        // subscribed and the flow ends empty.
        pool <- Observable.fromIterable(ConnectionPool.getPool(info.pool))
        doc  <- from
        // Nested under each document, so the collection names are queried again for every incoming
        // document.
        cltn <- Observable.fromReactivePublisher(pool.listCollectionNames())
        out  <- Observable.now(doc.updated("pool" -> BsonString(info.pool), "collection" -> BsonString(cltn)))
      } yield out

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Step JSON that doesn't decode falls back to an empty pool name, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val poolField =
      PanelItem.select("pool", "Database", Json.fromString(info.pool), Choices)
    Task.now(Panel(List(poolField)))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure becomes its message; otherwise the step JSON is replaced by the
      // re-encoded Info, which keeps only the pool field.
      results.as[Info].bimap(_.message, info => {
        val json = info.asJson
        step.copy(json = json)
      })
    }
}
