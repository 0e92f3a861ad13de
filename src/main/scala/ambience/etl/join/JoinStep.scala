package ambience.etl.join

import scala.collection.mutable

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, Helpers}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonValue

/**
 * Joins the records of the stream (left) with the records another chain of the set gives (right; that chain is run
 * once, on one empty record, and its records are held in memory). Records match when their key fields hold equal
 * values (`rightKeys` default to `leftKeys`); a record lacking a key field matches nothing. A matched pair becomes
 * the left record with the right record's fields added (a right field replaces a left field of the same name).
 * What the subclasses keep: the matched pairs, the left records with no match, the right records with no match.
 */
abstract class JoinStep(matched: Boolean, unmatchedLeft: Boolean, unmatchedRight: Boolean) extends PanelBuilder {

  final case class Info(chainName: String = "", leftKeys: List[String] = Nil, rightKeys: List[String] = Nil)

  /** Whether the panel offers key fields (a cross join has none). */
  def hasKeys: Boolean = true

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    for {
      info  <- (Info().asJson deepMerge step.json).as[Info].leftMap(error(step, _))
      right <- cxt.buildChain(info.chainName)
    } yield run(info, right)(_)

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = (Info().asJson deepMerge step.json).as[Info].toOption.getOrElse(Info())
    Helpers.getChainChoices(cxt.user, cxt.chainSetId).map { choices =>
      val chain = PanelItem.select("chainName", "Join with Chain", Json.fromString(info.chainName), choices)
      Panel(if (!hasKeys) List(chain) else List(chain,
        PanelItem.textList("leftKeys", "Key Fields", info.leftKeys),
        PanelItem.textList("rightKeys", "Key Fields of the Chain (when other)", info.rightKeys)))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task((Info().asJson deepMerge results).as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def keys(doc: ETLRecord, fields: List[String]): Option[List[BsonValue]] = fields.traverse(BsonETL.get(doc, _))

  def run(info: Info, right: BsonFlow)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val leftKeys  = if (hasKeys) info.leftKeys else Nil
    val rightKeys = if (!hasKeys) Nil else if (info.rightKeys.isEmpty) info.leftKeys else info.rightKeys
    Observable.fromTask(right(Observable.now(ETLRecord())).toListL).flatMap { rights =>
      val indexed = rights.zipWithIndex
      val byKey   = indexed.groupBy { case (doc, _) => keys(doc, rightKeys) }.removed(None)
      val used    = mutable.Set.empty[Int]
      val joined = from.flatMap { left =>
        val found = keys(left, leftKeys).flatMap(k => byKey.get(Some(k))).getOrElse(Nil)
        used ++= found.map(_._2)
        if (found.isEmpty) Observable.fromIterable(Option.when(unmatchedLeft)(left))
        else if (matched) Observable.fromIterable(found.map { case (r, _) => left ++ r })
        else Observable.empty
      }
      joined ++ Observable.defer(Observable.fromIterable(
        if (unmatchedRight) indexed.collect { case (r, i) if !used(i) => r } else Nil))
    }
  }
}
