/*
 * Replaces or adds a record field with a stored constant. The value read from fromField names a
 * document in the "Lookup-Constants" collection, and that document's jsonString is parsed into
 * BSON and written to the target field. build decodes the step's JSON config into Info and maps
 * each record through run, while buildPanel and savePanel show and store the same config.
 */
package ambience
package etl
package amb

import bson.BsonETL._
import serverui.{PanelBuilder, PanelItem}

import cats.data.OptionT
import cats.implicits._
import com.alvator.arch.Elixir
import com.alvator.codex._
import io.circe.generic.auto._
import io.circe.parser
import io.circe.syntax._
import io.circe.Json
import monix.eval._
import monix.reactive._
import org.mongodb.scala.bson._

object LookupConstant extends PanelBuilder {
  case class Info(fromField: String = "", toField: String = "") {
    /**
     * An empty toField makes the constant overwrite the lookup field itself.
     */
    lazy val target: String = if (toField.isEmpty) fromField else toField
  }

  /**
   * memoize makes every lookup share one fetch of the collection handle.
   */
  lazy val constantsCltnT: Task[CodexCollection] = Elixir.get[CodexDB]
    .getCodexCollection("Lookup-Constants").memoize

  val stepType = ETLStepType("amb.LookupConstant")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A config decoding failure goes through error(step), and success yields the record flow.
    step.json.as[Info].bimap(error(step), run(cxt))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[ambience.panel.Panel] = {
    val info   = step.json.as[Info].getOrElse(Info())
    val fields = List(
      PanelItem.text("fromField", "Lookup Field", info.fromField),
      PanelItem.text("toField", "To Field (Optional)", info.toField)
    )
    Task {
      ambience.panel.Panel(fields)
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json) = Task {
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  //---------------------------------------------------------------------------

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mapEval handles records one at a time and keeps their order.
    from.mapEval(run(info, _))

  def loadConstant(name: String): Task[Option[BsonString]] =
    (for {
      collection <- OptionT(constantsCltnT.map(_.some))
      // Only the first document whose name equals the lookup value is used.
      doc        <- OptionT(collection.findOneO(CodexFilter.Eq("name", BsonString(name))).firstOptionL)
      jsonString <- OptionT(Task(doc.get[BsonString]("jsonString")))
    } yield jsonString).value

  // The record is returned unchanged when the field, the constant or its JSON is missing.
  def run(info: Info, doc: ETLRecord): Task[ETLRecord] =
    (for {
      lookup     <- OptionT(Task(getString(doc, info.fromField)))
      jsonString <- OptionT(loadConstant(lookup.getValue))
      bsonValue  <- OptionT(Task(convertToBson(jsonString)))
    } yield put(doc, info.target, bsonValue)).value
      .map(_.getOrElse(doc))

  def convertToBson(jsonString: BsonString): Option[BsonValue] =
    // Unparsable JSON gives None, so run passes the record through unchanged.
    parser.parse(jsonString.getValue).toOption.map(convertToBson)

  def convertToBson(json: Json): BsonValue =
    // Arrays convert element by element, while objects are re-serialised and parsed from JSON text
    // by BsonDocument.
    json.fold(
      BsonNull(),
      BsonBoolean.apply,
      num => BsonNumber(num.toDouble),
      BsonString.apply,
      arr => BsonArray.fromIterable(arr.map(convertToBson(_))),
      obj => BsonDocument(json.noSpaces)
    )
}
