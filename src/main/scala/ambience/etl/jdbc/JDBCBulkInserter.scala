/*
 * Registers a second step type that reuses every part of JDBCInserter (settings, codec, panel
 * items, flow and panel saving); only its step id and its default batch size of 1000 differ.
 */
package ambience.etl.jdbc

import ambience.etl._
import ambience.etl.serverui.PanelBuilder
import io.circe.Json
import monix.eval.Task

/** As JDBCInserter, the rows sent and committed in batches (of 1000 by default). */
object JDBCBulkInserter extends InfoStep[JDBCInserter.Info](JDBCInserter.Info(batchSize = 1000))(JDBCInserter.codec) {
  val stepType: ETLStepType = ETLStepType("jdbc.JDBCBulkInserter")

  def items(info: JDBCInserter.Info) = JDBCInserter.items(info)

  /**
   * With a batch size above one, JDBCInserter.flow groups the rows and commits each group as one
   * transaction.
   */
  def flow(cxt: Builder.Context, info: JDBCInserter.Info): BsonFlow = JDBCInserter.flow(cxt, info)

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    JDBCInserter.savePanel(cxt, step, results)
}
