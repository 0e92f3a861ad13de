package ambience.etl.jdbc

import ambience.etl._
import ambience.etl.serverui.PanelItem
import io.circe.Json
import io.circe.generic.semiauto.deriveCodec
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonInt64

import JDBCUpdater.{inserter, mapColumns, quote, tableColumns, withConnection}

/**
 * Inserts each record as a row of the table, its columns from the record's fields (each column from the field of
 * its exact name; with columns given, only those, each field matched to a column in any case); gives one record,
 * the count of rows inserted. A failed insert fails the run.
 */
object JDBCInserter extends InfoStep[JDBCInserter.Info](JDBCInserter.Info())(deriveCodec) {
  val stepType: ETLStepType = ETLStepType("jdbc.JDBCInserter")

  final case class Info(pool: String = "", table: String = "", columns: List[String] = Nil, batchSize: Int = 1)

  /** Inserts the records in batches of batchSize, each batch committed together. */
  def flow(cxt: Builder.Context, info: Info): BsonFlow = from =>
    withConnection(info.pool) { conn =>
      val (table, all) = tableColumns(conn, info.table)
      val cols = mapColumns(all, info.columns)
      val sql = s"INSERT INTO ${quote(conn, table)} (${cols.map(c => quote(conn, c._2.name)).mkString(", ")}) " +
        s"VALUES (${cols.map(_ => "?").mkString(", ")})"
      Observable.resource(Task(conn.prepareStatement(sql)))(ps => Task(ps.close())).flatMap { ps =>
        val binders = cols.zipWithIndex.map { case ((f, c), i) => inserter(ps, i + 1, f, c) }
        from.bufferTumbling(info.batchSize max 1).mapEval { docs => Task {
          if (docs.size == 1) { binders.foreach(_(docs.head)); ps.executeUpdate().toLong }
          else {
            val auto = conn.getAutoCommit
            conn.setAutoCommit(false)
            try {
              docs.foreach { doc => binders.foreach(_(doc)); ps.addBatch() }
              ps.executeBatch()
              conn.commit()
              docs.size.toLong
            } catch { case ex: Exception => conn.rollback(); throw ex }
            finally conn.setAutoCommit(auto)
          }
        }}.foldLeft(0L)(_ + _).map(n => ETLRecord("count" -> BsonInt64(n)))
      }
    }

  def items(info: Info) = List(
    PanelItem.select("pool", "Database", Json.fromString(info.pool), JDBCUpdater.PoolChoices),
    PanelItem.text("table", "Table", info.table),
    PanelItem.textList("columns", "Columns", info.columns),
    PanelItem.integer("batchSize", "Batch Size", info.batchSize))
}
