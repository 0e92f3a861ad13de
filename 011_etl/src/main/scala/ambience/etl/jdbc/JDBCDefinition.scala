package ambience.etl.jdbc

import ambience.etl._
import ambience.etl.serverui._
import ambience.panel.Panel
import cats.implicits._
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable

/**
 * What JDBCReader runs: the pool, the SQL (each ?{name} a parameter, its value from parameters; a "$path" value
 * there takes the record's value), whether SQL NULLs become null fields, and the base record of each row.
 */
final case class JDBCDefinition(
    pool: String = "",
    sql: String = "",
    parameters: Json = EmptyJsonObject,
    preserveNulls: Boolean = false,
    base: Json = EmptyJsonObject)

object JDBCDefinition extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("jdbc.JDBCDefinition")

  val JDBCDefinitionJson: Json = JDBCDefinition().asJson

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    JDBCDefinitionJson.deepMerge(step.json).as[JDBCDefinition].bimap(error(step, _), jdbcDef => run(jdbcDef) _)

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = Task {
    val jdbcDef = JDBCDefinitionJson.deepMerge(step.json).as[JDBCDefinition].toOption.getOrElse(JDBCDefinition())
    Panel(List(
      PanelItem.select("pool", "Database", Json.fromString(jdbcDef.pool), JDBCUpdater.PoolChoices),
      PanelItem.textArea("sql", "SQL", jdbcDef.sql, 10),
      PanelItem.jsonEditor("parameters", "Parameters", jdbcDef.parameters, 6),
      PanelItem.checkbox("preserveNulls", "Preserve Nulls", jdbcDef.preserveNulls),
      PanelItem.jsonEditor("base", "Base JSON", jdbcDef.base, 6)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    JDBCDefinitionJson.deepMerge(results).as[JDBCDefinition].bimap(_.message, info => step.copy(json = info.asJson))
  }

  // Prepends the definition's fields to every incoming record, for JDBCReader
  def run(jdbcDef: JDBCDefinition)(from: Observable[ETLRecord]): Observable[ETLRecord] = from.map { doc =>
    ETLRecord(jdbcDef.asJson.noSpaces) ++ doc
  }
}
