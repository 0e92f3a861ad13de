package ambience.etl
package sequence

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.*
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonValue

/**
 * Base of the steps that insert records at the edges of groups (runs of records with the same group value). The
 * records inserted are built from the json template (JsonRestructure) against a record of the group.
 */
abstract class GroupInserter extends PanelBuilder:
  import GroupInserter.Info

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord]

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Info().asJson.deepMerge(step.json).as[Info].bimap(error(step, _), info => run(cxt)(info))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(PanelItem.text("group", "Group Field", info.group), PanelItem.jsonEditor("json", "Insert", info.json, 10))))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

object GroupInserter:
  final case class Info(group: String = "", json: Json = Json.obj())

  def extract(group: String, doc: ETLRecord): Option[BsonValue] = BsonETL.get(doc, group)

  /** The records to insert for the group whose record is doc. */
  def buildBson(json: Json, doc: ETLRecord): List[ETLRecord] = JsonRestructure(json)(doc)
