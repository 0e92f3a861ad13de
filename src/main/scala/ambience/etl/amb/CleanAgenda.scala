/*
 * Wraps an ETL step that, when the first record arrives, runs one age-based clean of the "Agenda"
 * MongoDB collection, plus a panel for editing its retention hours. All three entry points read
 * the same Info JSON stored on the step: build turns it into the flow, buildPanel shows it, and
 * savePanel writes edited values back.
 */
package ambience.etl.amb

import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.Elixir
import com.alvator.mongodb.RichMongoCollection
import com.alvator.mongodb.MongoDB
import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

//
// ===== CleanAgenda =====
//
object CleanAgenda extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("amb.CleanAgenda")

  //
  // Public Methods
  //
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decode failure becomes a BuildError; success yields run partially applied, which serves as
    // the flow function.
    step.json.as[Info].bimap(
      err => error(step)(err),
      info => run(cxt)(info)
    )
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Unreadable settings fall back to the 24-hour default, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task {
      Panel(List(
        PanelItem.integer("elapsedHours", "Keep (Hours)", info.elapsedHours)
      ))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task {
      // Decoding the results as Info checks them before they replace the step's JSON; on failure
      // the circe message is returned.
      results.as[Info].bimap(
        err => err.message,
        info => step.copy(json = info.asJson)
      )
    }
  }

  //
  // Cleaning
  //

  // The first incoming record triggers a single clean, provided the lifecycle module is available.
  def run(cxt: Builder.Context)
         (info: Info)
         (from: Observable[ETLRecord]): Observable[ETLRecord] = {
    for {
      // take(1) limits the work to one clean, and an empty input stream emits nothing.
      _       <- from.take(1)
      allowed <- Observable.fromTask(CleanHelper.hasModLifecycle(cxt))
      // Without the lifecycle module the flow completes with no records.
      result  <- if (allowed) Observable.fromTask(clean(cxt, info.elapsedHours)) else Observable.empty
    } yield result
  }

  def clean(cxt: Builder.Context, elapsedHours: Int): Task[ETLRecord] = {
    val mongoDB = Elixir.get[MongoDB]
    val cltn = RichMongoCollection(mongoDB.database.getCollection[Document]("Agenda"))

    // Hours are clamped to at least one and converted to milliseconds: 24 gives 86,400,000, while
    // 0 or less gives 3,600,000.
    CleanHelper.clean(cxt, cltn, "ts", math.max(1, elapsedHours) * 60 * 60 * 1000L)
  }

  //
  // Data Types
  //
  final case class Info(elapsedHours: Int = 24)
}
