package ambience.etl.jdbc

import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonInt32

/**
 * Runs the SQL statement for each record, each ?{name} in it bound to that parameter (a "$path" value takes the
 * record's value); the record passes with the rows changed ("updateCount"). A failed statement is logged and the
 * record passes.
 */
object JDBCSQLUpdater extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("jdbc.JDBCSQLUpdater")

  final case class Info(pool: String = "", sql: String = "", parameters: Json = EmptyJsonObject)

  val InfoJson: Json = Info().asJson

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    InfoJson.deepMerge(step.json).as[Info].bimap(error(step, _), info => run(cxt)(info))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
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

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = Task {
    val info = InfoJson.deepMerge(step.json).as[Info].toOption.getOrElse(Info())
    Panel(List(
      PanelItem.select("pool", "Database", Json.fromString(info.pool), JDBCUpdater.PoolChoices),
      PanelItem.textArea("sql", "SQL", info.sql, 10),
      PanelItem.jsonEditor("parameters", "Parameters", info.parameters, 6)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(InfoJson.deepMerge(results).as[Info].bimap(_.message, info => step.copy(json = info.asJson)))
}
