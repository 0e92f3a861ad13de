package ambience.etl.jdbc

import ambience.etl._
import ambience.etl.serverui.PanelItem
import com.alvator.arch.LogMessage
import io.circe.Json
import io.circe.generic.semiauto.deriveCodec
import monix.eval.Task
import org.mongodb.scala.bson.BsonInt32

/**
 * Runs the SQL statement for each record, each ?{name} in it bound to that parameter (a "$path" value takes the
 * record's value); the record passes with the rows changed ("updateCount"). A failed statement is logged and the
 * record passes.
 */
object JDBCSQLUpdater extends InfoStep[JDBCSQLUpdater.Info](JDBCSQLUpdater.Info())(deriveCodec) {
  val stepType: ETLStepType = ETLStepType("jdbc.JDBCSQLUpdater")

  final case class Info(pool: String = "", sql: String = "", parameters: Json = EmptyJsonObject)

  def flow(cxt: Builder.Context, info: Info): BsonFlow = from =>
    JDBCUpdater.withConnection(info.pool) { conn =>
      from.mapEval { doc =>
        Task {
          val jdbcDef = JDBCCategory.substituteParams(doc, JDBCDefinition(info.pool, info.sql, info.parameters))
          val ps = ParameterBuilder.buildPreparedStatement(cxt, conn, jdbcDef)
          try doc.updated("updateCount" -> BsonInt32(ps.executeUpdate())) finally ps.close()
        }.attempt.flatMap {
          case Right(out) => Task.now(out)
          case Left(ex)   => cxt.logRecord(Builder.withError(doc, s"$ex"), LogMessage.Error(s"${stepType.id}: $ex"))
        }
      }
    }

  def items(info: Info) = List(
    PanelItem.select("pool", "Database", Json.fromString(info.pool), JDBCUpdater.PoolChoices),
    PanelItem.textArea("sql", "SQL", info.sql, 10),
    PanelItem.jsonEditor("parameters", "Parameters", info.parameters, 6))
}
