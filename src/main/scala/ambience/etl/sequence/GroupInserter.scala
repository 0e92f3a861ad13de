package ambience.etl
package sequence

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelItem
import io.circe.Json
import io.circe.generic.semiauto.deriveCodec
import monix.reactive.Observable
import org.bson.BsonValue

/**
 * Base of the steps that insert records at the edges of groups (runs of records with the same group value). The
 * records inserted are built from the json template (JsonRestructure) against a record of the group.
 */
abstract class GroupInserter extends InfoStep[GroupInserter.Info](GroupInserter.Info())(deriveCodec):
  import GroupInserter.Info

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord]

  def flow(cxt: Builder.Context, info: Info): BsonFlow = run(cxt)(info)

  def items(info: Info) =
    List(PanelItem.text("group", "Group Field", info.group), PanelItem.jsonEditor("json", "Insert", info.json, 10))

object GroupInserter:
  final case class Info(group: String = "", json: Json = Json.obj())

  def extract(group: String, doc: ETLRecord): Option[BsonValue] = BsonETL.get(doc, group)

  /** The records to insert for the group whose record is doc. */
  def buildBson(json: Json, doc: ETLRecord): List[ETLRecord] = JsonRestructure(json)(doc)
