/*
 * An ETL step that copies the fields of the listed sub-documents of each record into one document
 * at a target path, merging them over any document already there. build decodes the step's JSON
 * into Info and returns run as the flow; buildPanel and savePanel move Info to and from an editor
 * panel.
 */
package ambience.etl.structure

import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.serverui.*
import ambience.panel.Panel
import cats.implicits.*
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonDocument
import org.mongodb.scala.bson.Document
import io.circe.Json
import io.circe.syntax.*
import ambience.etl.ETLConfig.derived.given

/** Merges the listed sub-documents into the target document.
  */
object MergeSubDocuments extends PanelBuilder :
    final case class Info(fields:List[String] = Nil, target:String = "")
    val stepType = ETLStepType("structure.MergeSubDocuments")

    def build(cxt:Builder.Context, step:ETLStep):Either[BuildError, BsonFlow] =
        // A decode failure becomes a BuildError; a success partially applies run, giving the flow.
        step.json.as[Info].bimap(error(step, _), run(cxt))
    end build

    def run(cxt:Builder.Context)(info:Info)(from:Observable[ETLRecord]):Observable[ETLRecord] =
        // With no fields listed, records pass through unchanged and no target is written.
        if info.fields.nonEmpty then
            from.map : doc =>
                val result = info.fields.foldLeft(Document()): (a, f) =>
                    BsonETL.get(doc, f) match
                    // Missing or non-document paths are skipped; on a shared key the later field
                    // wins, e.g. a.x=1 then b.x=2 gives x=2.
                    case Some(childDoc:BsonDocument) => a ++ Document(childDoc)
                    case _ => a
                BsonETL.get(doc, info.target) match
                case Some(targetDoc:BsonDocument) =>
                    // Existing target keys stay unless a merged field has the same key.
                    BsonETL.put(doc, info.target, (Document(targetDoc) ++ result).toBsonDocument)
                case _ =>
                    BsonETL.put(doc, info.target, result.toBsonDocument)
                end match
        else from

    def buildPanel(cxt:PanelBuilder.Context, step:ETLStep):Task[Panel] =
        // Undecodable JSON falls back to an empty Info so the panel still opens.
        val info = step.json.as[Info].toOption.getOrElse(Info())

        import PanelItem.*

        val fields = textList("fields", "Fields", info.fields)
        val target = text("target", "Result", info.target)

        Task(Panel(List(fields, target)))

    def savePanel(cxt:PanelBuilder.Context, step:ETLStep, results:Json):Task[Either[String, ETLStep]] = Task:
        // A decode error is returned as its message; a success replaces the step's JSON.
        results.as[Info].bimap(_.message, info =>
            step.copy(json = info.asJson))
    end savePanel
end MergeSubDocuments
