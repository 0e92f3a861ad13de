/*
 * Removes spreadsheet-column keys outside a lettered range from every record. build decodes the
 * step's JSON into Info and wraps run as the flow. buildPanel and savePanel edit the same two
 * bounds as text fields.
 */
package ambience.etl.xlsx

import ambience.etl.*
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.*
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable

import scala.collection.mutable

/** An ETL step that keeps only the spreadsheet columns between `from` and `to` */
object XlsxRetainColumns extends PanelBuilder:
  val stepType: ETLStepType = ETLStepType("xlsx.RetainColumns")

  final case class Info(from: String = "A", to: String = "Z")

  /**
   * A decode failure becomes a BuildError, so a bad config fails when the flow is built.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json
      .as[Info]
      .bimap(
        err => error(step, err),
        info => (from: Observable[ETLRecord]) => run(info)(from)
      )

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // Unreadable stored JSON falls back to the A..Z defaults, so the panel can still open.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val fromField = PanelItem.text(
      id = "from",
      label = "From",
      value = info.from
    )
    val toField = PanelItem.text(
      id = "to",
      label = "To",
      value = info.to
    )
    Task(Panel(fromField :: toField :: Nil))

  def savePanel(
    cxt: PanelBuilder.Context,
    step: ETLStep,
    results: Json
  ): Task[Either[String, ETLStep]] =
    Task {
      results
        .as[Info]
        .bimap(_.message, info => step.copy(json = info.asJson))
    }

  // ----------------------------------------------------------------------------------------------

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // Caches each short key's verdict; it is created per run call and shared by all records in
    // that stream.
    val allowed = new mutable.HashMap[String, Boolean]()

    // keys longer than two characters are not column letters and are always kept
    def filter(s: String): Boolean = s.length > 2 ||
      allowed.getOrElseUpdate(s, retain(info, s))

    from.map { rec => rec.filterKeys(filter) }

  /** Whether the column letter `s` lies within the `from`..`to` range (an empty bound is open). */
  def retain(info: Info, s: String): Boolean =
    // Length is compared before letters, so "Z" comes before "AA". With from "B" and to "AC", "C"
    // passes both cases (1,1) and (2,1) and is kept, while "AD" fails "AC" >= "AD".
    val fromOk =
      (info.from.length, s.length) match
        case (0, _) => true
        case (1, 1) => info.from <= s
        case (1, 2) => true
        case (2, 1) => false
        case (2, 2) => info.from <= s
        case _      => false
    val toOk =
      (info.to.length, s.length) match
        case (0, _) => true
        case (1, 1) => info.to >= s
        case (1, 2) => false
        case (2, 1) => true
        case (2, 2) => info.to >= s
        // A bound or key longer than two letters lands here and is rejected.
        case _      => false
    fromOk && toOk
