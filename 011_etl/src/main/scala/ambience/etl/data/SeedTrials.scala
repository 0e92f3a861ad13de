package ambience.etl.data

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonInt32, BsonInt64}

/**
 * Makes `trials` copies of each record for a simulation, numbered 1..trials in `trialField`, each with a random seed
 * in `seedField`. The seeds come from one generator started with `seed`, so a run with the same seed and input gives
 * the same seeds.
 */
object SeedTrials extends PanelBuilder {

  final case class Info(trials: Int = 10, seed: Long = 0L, trialField: String = "trial", seedField: String = "seed")

  val stepType = ETLStepType("data.SeedTrials")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    (Info().asJson deepMerge step.json).as[Info].bimap(error(step, _), info => run(info)(_))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(
      PanelItem.integer("trials", "Trials per Record", info.trials),
      PanelItem.long("seed", "Seed", info.seed.toString),
      PanelItem.text("trialField", "Trial Number Field", info.trialField),
      PanelItem.text("seedField", "Seed Field", info.seedField))))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    Observable.defer {
      val random = new java.util.Random(info.seed)
      from.concatMap { doc =>
        Observable.fromIterable((1 to info.trials).map { n =>
          BsonETL.put(BsonETL.put(doc, info.trialField, new BsonInt32(n)), info.seedField, new BsonInt64(random.nextLong))
        }.toList)
      }
    }
}
