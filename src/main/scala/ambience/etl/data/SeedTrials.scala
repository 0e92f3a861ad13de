package ambience.etl.data

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, Builder, ETLStepType, InfoStep}
import ambience.etl.serverui.PanelItem
import io.circe.generic.semiauto.deriveCodec
import monix.reactive.Observable
import org.bson.{BsonInt32, BsonInt64}

/**
 * Makes `trials` copies of each record for a simulation, numbered 1..trials in `trialField`, each with a random seed
 * in `seedField`. The seeds come from one generator started with `seed`, so a run with the same seed and input gives
 * the same seeds.
 */
object SeedTrials extends InfoStep[SeedTrials.Info](SeedTrials.Info())(deriveCodec) {

  final case class Info(trials: Int = 10, seed: Long = 0L, trialField: String = "trial", seedField: String = "seed")

  val stepType = ETLStepType("data.SeedTrials")

  def items(info: Info) = List(
    PanelItem.integer("trials", "Trials per Record", info.trials),
    PanelItem.long("seed", "Seed", info.seed.toString),
    PanelItem.text("trialField", "Trial Number Field", info.trialField),
    PanelItem.text("seedField", "Seed Field", info.seedField))

  def flow(cxt: Builder.Context, info: Info): BsonFlow = from =>
    Observable.defer {
      val random = new java.util.Random(info.seed)
      from.concatMap { doc =>
        Observable.fromIterable((1 to info.trials).map { n =>
          BsonETL.put(BsonETL.put(doc, info.trialField, new BsonInt32(n)), info.seedField, new BsonInt64(random.nextLong))
        }.toList)
      }
    }
}
