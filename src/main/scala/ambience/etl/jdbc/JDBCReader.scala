/*
 * Turns each incoming record into the rows of a SQL query. The record is read back as a
 * JDBCDefinition, its parameters are filled from the record, and the query runs on a pooled
 * connection. The statement and the result set are opened as resources and closed when the row
 * stream ends. Each row is built column by column and laid over the definition's base record. The
 * panel is empty, and saving keeps the step unchanged.
 */
package ambience.etl.jdbc

import ambience.etl._
import ambience.etl.serverui.PanelBuilder
import ambience.panel.Panel
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonDocument

import scala.util.Try

/** Runs, for each record, the query of the JDBCDefinition it holds: one record a row, over the definition's base. */
object JDBCReader extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("jdbc.JDBCReader")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = Right(_.flatMap(read(cxt)))

  def read(cxt: Builder.Context)(doc: ETLRecord): Observable[ETLRecord] = {
    val json = BsonExtractJson.toJson(doc.toBsonDocument)
    JDBCDefinition.read(json) match {
      case Left(err) => Observable.raiseError(ETLJsonParsingException("Can't read JDBCDefinition", json, err))
      case Right(d)  =>
        val jdbcDef = JDBCCategory.substituteParams(doc, d)
        // A base that does not parse as a record falls back to an empty one rather than failing
        // the run.
        val base = Try(ETLRecord(jdbcDef.base.noSpaces)).getOrElse(ETLRecord())
        JDBCUpdater.withConnection(jdbcDef.pool) { conn =>
          Observable.resource(Task(ParameterBuilder.buildPreparedStatement(cxt, conn, jdbcDef)))(ps => Task(ps.close()))
            .flatMap(ps => Observable.resource(Task(ps.executeQuery()))(rs => Task(rs.close())))
            .flatMap { rs =>
              val builders = DocBuilder.constructBuilders(rs.getMetaData, jdbcDef.preserveNulls)
              // Rows are read one rs.next() at a time as the stream is pulled.
              Observable.fromIterator(Task(Iterator.continually(rs.next()).takeWhile(identity).map { _ =>
                val row = new BsonDocument()
                builders.foreach(_.build(row, rs))
                base ++ ETLRecord(row)
              }))
            }
        }
    }
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = Task.now(Panel.empty)

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task.now(Right(step))
}
