package ambience.etl.structure

import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import cats.implicits._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonValue
import org.mongodb.scala.bson.collection.immutable.Document
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import ambience.etl._

/** This step merges incoming documents. If a discriminator is given,
  * consecutive documents that share the same value of the field identified
  * by discriminator are merged into one document, which is passed on as soon
  * as a document with a different value arrives or the input ends.
  *
  * Failing to provide a discriminator results in simply merging all
  * documents into one before passing it forward.
  *
  * If any compound documents are expected (or leaf documents that are BsonArray),
  * they will not be merged further. We simply take the top level BsonElements
  * of incoming documents and combine them into one single Document.
  */
object Merge extends Builder with PanelBuilder {

  final case class Info(discriminator: String = "")

  val stepType: ETLStepType = ETLStepType("structure.Merge")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(
      err => error(step, err),
      info => run(info)(_)
    )

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    if (info.discriminator.isEmpty)
      // Without a discriminator everything folds into one document, emitted only when the input
      // completes; empty input still yields one empty Document. Where keys repeat, the later
      // document's value wins.
      from
        .foldLeft(Document())(_ ++ _)
    else {
      var init                    = false
      var seen: Option[BsonValue] = None
      var count                   = 0
      var merged                  = Document()

      // a change of the discriminator value publishes the group merged so far
      from.flatMap { doc =>
        // A document lacking the field gives None, so consecutive such documents form one group.
        val current = doc.get[BsonValue](info.discriminator)

        // The first document only opens a group; nothing is emitted yet.
        if (!init) {
          init = true
          merged = doc
          count = 1
          seen = current
          Observable.empty
        } else if (current != seen) {
          // Keep the finished group before the new document replaces it.
          val toPublish = merged

          merged = doc
          count = 1
          seen = current

          Observable(toPublish)
        } else {
          // Top-level keys only; a repeated key takes this document's value.
          merged = merged ++ doc
          count += 1
          Observable.empty
        }
      } ++ (if (count > 0) Observable(merged) else Observable.empty)
    }

  import PanelBuilder.{Context => PanelContext}

  def buildPanel(cxt: PanelContext, step: ETLStep): Task[Panel] = {
    // Unreadable settings show as an empty discriminator.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val discField = PanelItem.text("discriminator", "Discriminator Field", info.discriminator)
    Task(Panel(List(discField)))
  }

  def savePanel(cxt: PanelContext, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task(
      results.as[Info].bimap(
        error => error.message,
        info  => step.copy(json = info.asJson)
      )
    )
  }
}
