/*
 * Builds an ETL step that writes the current credentials' groups into each record as a sorted BSON
 * string array, and lets a panel edit its settings. build decodes the step JSON into Info and
 * returns run partially applied, while buildPanel and savePanel read and write the same Info.
 */
package ambience
package etl
package amb

import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonArray
import org.mongodb.scala.bson.BsonString

import ambience.panel.Panel
import bson.BsonETL._
import serverui._

object CurrentRoles extends PanelBuilder {
  val stepType = ETLStepType("amb.CurrentRoles")

  final case class Info(field: String = "roles", user: Boolean = true)
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(err => error(step, err), info => run(cxt)(info)(_))
  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // JSON that fails to decode falls back to the defaults, field "roles" and user true, so the
    // panel still renders.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("field", "Field", info.field)
    val user  = PanelItem.checkbox("user", "Include User", info.user)
    Task(Panel(field :: user :: Nil))
  }
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json) =
    // A decode failure is returned as its message string; on success the step's JSON is replaced
    // with the re-encoded Info.
    Task { results.as[Info].bimap(_.message, info => step.copy(json=info.asJson)) }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // The array is filled once per run call, and that same instance is passed to put for every
    // record.
    val roles = new BsonArray()
    if (info.user) {
      cxt.credentials.groups.toList.sorted.map(i => roles.add(BsonString(i)))
    } else {
      // With user false, the owner is dropped before sorting; for example, groups {b, owner, a}
      // become [a, b].
      cxt.credentials.groups.toList.filter(_ != cxt.credentials.owner).sorted.map(i => roles.add(BsonString(i)))
    }
    from.map(doc => put(doc, info.field, roles))
  }
}
