package ambience.etl.jdbc

import ambience.etl._
import ambience.etl.serverui._
import io.circe.generic.semiauto.deriveCodec
import io.circe.syntax._
import io.circe.Json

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

object JDBCDefinition extends InfoStep[JDBCDefinition](JDBCDefinition())(deriveCodec) {
  val stepType: ETLStepType = ETLStepType("jdbc.JDBCDefinition")

  def items(jdbcDef: JDBCDefinition) = List(
    PanelItem.select("pool", "Database", Json.fromString(jdbcDef.pool), JDBCUpdater.PoolChoices),
    PanelItem.textArea("sql", "SQL", jdbcDef.sql, 10),
    PanelItem.jsonEditor("parameters", "Parameters", jdbcDef.parameters, 6),
    PanelItem.checkbox("preserveNulls", "Preserve Nulls", jdbcDef.preserveNulls),
    PanelItem.jsonEditor("base", "Base JSON", jdbcDef.base, 6))

  // Prepends the definition's fields to every incoming record, for JDBCReader
  def flow(cxt: Builder.Context, jdbcDef: JDBCDefinition): BsonFlow = _.map { doc =>
    ETLRecord(jdbcDef.asJson.noSpaces) ++ doc
  }
}
