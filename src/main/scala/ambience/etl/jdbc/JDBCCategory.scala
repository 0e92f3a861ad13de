/*
 * Collects the JDBC step builders into one ETL category, registers each with StepBuilderRegistry,
 * and rewrites a JDBC definition's parameters from a record. substituteParams passes every
 * top-level value of the parameters object through substituteParam and returns a copy carrying the
 * new parameters.
 */
package ambience.etl.jdbc
import ambience.etl.serverui.PanelBuilder
import ambience.etl.{BsonToJson, ETLNodeCategory, ETLRecord, ETLStepCategory, StepBuilderRegistry}
import cats.implicits._
import com.alvator.mongodb.BsonUtils
import io.circe.Json

object JDBCCategory extends ETLNodeCategory {
  lazy val all: List[PanelBuilder] = List(JDBCBulkInserter, JDBCDefinition, JDBCInserter, JDBCReader, JDBCSQLUpdater, JDBCUpdater)

  lazy val definition = ETLStepCategory(
                   name = "Category.jdbc",
                   all map (_.stepType))
  def register(): Unit = all foreach { builder => StepBuilderRegistry.register(builder) }

  def substituteParams(doc: ETLRecord, jdbcDef: JDBCDefinition): JDBCDefinition = {
    val json = jdbcDef.parameters mapObject { obj =>
      obj mapValues { json =>
        substituteParam(doc)(json)
      }
    }
    jdbcDef.copy (parameters = json)
  }

  // String values of the form "$path" are replaced by the value at that path in the record
  def substituteParam(doc: ETLRecord)(in: Json): Json = {
    in.asString map { s =>
      // Strings starting with "${" are left as they are. A path that is missing, or whose value
      // cannot be converted to JSON, also keeps the original string.
      if (s.startsWith("$") && !s.startsWith("${")) {
        BsonUtils.get(doc, s.substring(1)) match {
          case Some(bson) => BsonToJson.toJson(bson).getOrElse(in)
          case None => in
        }
      } else in
    } getOrElse in
  }

}
