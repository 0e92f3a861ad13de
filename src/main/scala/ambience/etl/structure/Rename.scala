package ambience
package etl
package structure

import ambience.bson.*
import ambience.bson.BsonETL.*
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.*
import io.circe.generic.auto.*
import io.circe.syntax.*
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.*

/** The Rename step renames one field into another field. If the field is nested within elements,
  * such as A.B.C, then the last field is renamed into the target. For example, A.B.C into A.B.D.
  *
  * With derived names, the actual field name is looked up in another field. Given
  * {"A":"X","B":"Y","X":1}, the fields X can be renamed into Y using A=X and B=Y as settings since
  * those values will be substituted by a field lookup.
  *
  * Arrays and indexes are not supported. If a path is used as input, and arrays should be traversed,
  * then the A.B.C naming convention will not work on arrays.
  */
object Rename extends PanelBuilder:
  /** The step type. */
  val stepType = ETLStepType("structure.Rename")

  /** The configuration information for the rename.
    * @param from:
    *   The field name to rename, or a derived name if it starts with a $.
    * @param to:
    *   The new field name, or a derived name if it starts with a $.
    */
  final case class Info(from: String = "", to: String = "")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json
      .as[Info]
      .bimap(err => error(step, err), info => run(info))

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    val isFromDerived   = info.from.startsWith("$")
    val isToDerived     = info.to.startsWith("$")
    val lookupFromName  = if isFromDerived then info.from.substring(1) else info.from
    val lookupToName    = if isToDerived then info.to.substring(1) else info.to
    // Derived names are looked up in each record, so different records can rename different
    // fields.
    from.map { (doc: ETLRecord) =>
      val opt =
        for
          fromKey <-
            if isFromDerived then doc.get[BsonString](lookupFromName).map(_.getValue)
            else Some(lookupFromName)
          toKey <-
            if isToDerived then doc.get[BsonString](lookupToName).map(_.getValue)
            else Some(lookupToName)
          value <- BsonETL.get(doc)(fromKey)
        yield doc.remove(fromKey).put(toKey, value)
      // If a derived name is missing or not a string, or the source field is absent, the record
      // passes through unchanged rather than failing.
      opt.getOrElse(doc)
    }

  // The main reason to do any of the following is to get the fields
  // that this step uses. This doesn't give us the derived values but
  // it will give us the lookup values.

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // Settings that fail to decode show empty fields instead of failing the panel.
    val info     = step.json.as[Info].toOption.getOrElse(Info())
    val fromName = PanelItem.text(id = "from", label = "From", value = info.from)
    val toName   = PanelItem.text(id = "to", label = "To", value = info.to)
    Task(Panel(items = List(fromName, toName)))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure returns its message, and the step is left unchanged.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }
