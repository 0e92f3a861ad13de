/*
 * Runs a named chain over each element of an array field in every record and writes the chain's
 * output back into that field. `build` merges the step's JSON over the defaults in `Info`, builds
 * the chain and returns `run` with both applied. Non-document elements are wrapped as `{"value":
 * v}` for the chain and unwrapped afterwards. The panel methods edit the same `Info` settings.
 */
package ambience.etl.array

import scala.jdk.CollectionConverters._
import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, ETLRecord, ETLStep, ETLStepType, Helpers}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonDocument
import org.mongodb.scala.bson.{BsonArray, BsonValue}
import org.mongodb.scala.bson.collection.immutable.{Document => Bson}

object ChainEachItem extends PanelBuilder with LoggingHelper2 {

  final case class Info(arrayField: String = "",
                        chainName: String = "",
                        oneToOne: Boolean = true)

  /**
   * Defaults that the step JSON is merged over, so keys it omits keep these values.
   */
  val InfoJson: Json = Info().asJson

  val stepType: ETLStepType = ETLStepType("array.ChainEachItem")

  def build(cxt: Context, step: ETLStep) = {
    val json = InfoJson.deepMerge(step.json)
    json.as[Info] match {
      case Right(info) =>
        // A failure to build the chain is returned as the `Left` unchanged.
        cxt.buildChain(info.chainName).map(run(info, _))
      case Left(err) =>
        Left(error(step, err))
    }
  }

  def run(info: Info, chain: BsonFlow)
         (from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // With no array field configured, records pass through untouched.
    if (info.arrayField.nonEmpty) {
      if (info.oneToOne) runOneToOne(info, chain)(from)
      else {
        from.mapEval(doc => {
          BsonETL.get(doc, info.arrayField) match {
            case Some(array: BsonArray) =>
              // Each element gets its own single-item chain run, and all of that run's outputs are
              // collected. For example, `[1, 2]` with a chain emitting two records per input
              // becomes `[[a, b], [c, d]]`.
              val tItems = Observable.fromIterable(array.getValues().asScala.map(toDoc)).flatMap { item =>
                Observable.fromTask(chain(Observable.now(item)).toListL.map(_.map(fromDoc)))
              }.toListL.map(build2Array)
              tItems.map(arr => BsonETL.put(doc, info.arrayField, arr))

            // A missing field or a non-array value leaves the record as it was.
            case _ => Task.now(doc)
          }
        })
      }
    }
    else from
  }

  def build2Array(items: List[List[BsonValue]]): BsonArray = BsonArray.fromIterable(items.map(buildArray))

  def buildArray(items: List[BsonValue]): BsonArray = BsonArray.fromIterable(items)

  def runOneToOne(info: Info, chain: BsonFlow)
                 (from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval { doc =>
      BsonETL.get(doc, info.arrayField) match {
        case Some(array: BsonArray) =>
          val oItems = Observable.fromIterable(array.getValues().asScala.map(toDoc)).flatMap { item =>
            Observable.fromTask(chain(Observable.now(item)).firstOptionL)
          }.flatMap(opt => Observable.fromIterable(opt.map(fromDoc)))
          oItems.toListL.map { list =>
            BsonETL.put(doc, info.arrayField, BsonArray.fromIterable(list))
          }

        case _ => Task.now(doc)
      }
    }

  // Non-document values are wrapped in a single "value" field so the chain can process them
  def toDoc(value: BsonValue): Bson = value match {
    case v: BsonDocument => Bson(v)
    case _ => Bson("value" -> value)
  }

  def fromDoc(b: Bson): BsonValue = {
    if (b.contains("value") && b.size == 1) b("value")
    else b.toBsonDocument
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = InfoJson.deepMerge(step.json)
    // Settings that fail to decode show the defaults in the panel.
    val info = json.as[Info].toOption.getOrElse(Info())

    Helpers.getChainChoices(cxt.user, cxt.chainSetId).map { chainChoices =>
      val arrayField = PanelItem.text("arrayField", "Array Field", info.arrayField)
      val chainName = PanelItem.select("chainName", "Chain Name", Json.fromString(info.chainName), chainChoices)
      val oneToOne = PanelItem.checkbox("oneToOne", "1 => 1", info.oneToOne)
      Panel(List(arrayField, chainName, oneToOne))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decoding failure becomes its message in the `Left`.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

}
