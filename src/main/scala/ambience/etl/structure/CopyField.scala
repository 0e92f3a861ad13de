/*
 * Fans each record out into numbered copies according to an Int32 field, and provides the panel
 * for editing that field's name. build decodes the step's JSON into Info and passes it to run,
 * while buildPanel and savePanel move the same Info through one text item.
 */
package ambience
package etl
package structure
import ambience.bson.BsonETL
import ambience.panel.Panel
import bootstrap.*
import com.alvator.arch.LogMessage
import monix.eval.Task
import monix.reactive.Observable
import io.circe.Json
import io.circe.generic.auto.*

import io.circe.syntax.*
import org.mongodb.scala.bson.BsonInt32

object CopyField extends etl.serverui.PanelBuilder:

  final case class Info(field: String = "")

  val stepType = ETLStepType("structure.CopyField")

  def build(cxt: Builder.Context, step: ETLStep): BuildResult[BsonFlow] =
    import cxt.given
    // A decode failure becomes a build error, and success yields run partly applied, still waiting
    // for its input stream.
    step.json.as[Info].bimap(error(step, _), info => run(cxt)(info))

  def buildPanel(cxt: serverui.PanelBuilder.Context, step: ETLStep): Task[Panel] =
    import serverui.PanelItem.text
    import cxt.given
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val field = text("field", "Field", info.field)
    Task(Panel(List(field)))
  end buildPanel

  def savePanel(cxt: serverui.PanelBuilder.Context, step: ETLStep, results: Json): TaskResult[ETLStep] =
    Task {
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }
  end savePanel

  // Emits one copy of each record per index from 0 up to the Int32 value of the field, tagged with "copy".
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    import cxt.given
    from flatMap { doc =>
      BsonETL.get(doc, info.field) match
        case Some(value: BsonInt32) =>
          // The range is inclusive, so a value of 2 gives three records with copy 0, 1 and 2,
          // while a negative value gives none and drops the record.
          Observable.from((0 to value.getValue).map(idx => doc.updated("copy" -> BsonInt32(idx))))

        case Some(value) =>
          // Other value types, even other numeric ones, pass the record through unchanged after a
          // debug log.
          Observable.fromTask(cxt.logT(LogMessage.Debug(s"${info.field} contains $value. An integer (Int32) is expected")).as(doc))

        case None =>
          Observable.fromTask(cxt.logT(LogMessage.Debug(s"${info.field} does not exist")).as(doc))
    }

end CopyField
