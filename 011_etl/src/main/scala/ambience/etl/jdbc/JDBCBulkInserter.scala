package ambience.etl.jdbc

import ambience.etl._
import ambience.etl.serverui.PanelBuilder
import ambience.panel.Panel
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import monix.eval.Task

/** As JDBCInserter, the rows sent and committed in batches (of 1000 by default). */
object JDBCBulkInserter extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("jdbc.JDBCBulkInserter")

  val InfoJson: Json = JDBCInserter.InfoJson.deepMerge(Json.obj("batchSize" -> Json.fromInt(1000)))

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    JDBCInserter.build(cxt, step.copy(json = InfoJson.deepMerge(step.json))).left.map(_ => BuildError(s"Can't read ${stepType.id}"))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    JDBCInserter.buildPanel(cxt, step.copy(json = InfoJson.deepMerge(step.json)))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    JDBCInserter.savePanel(cxt, step, results)
}
