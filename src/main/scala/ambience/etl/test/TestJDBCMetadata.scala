/*
 * Adds database and driver metadata from a named JDBC connection pool to each record in an ETL
 * step. build merges the step's JSON config over the defaults, decodes it into Info and returns
 * run, partially applied, as the flow. run looks up the pool for each record and copies the
 * metadata fields into it. buildPanel and savePanel show and store the pool choice as the step's
 * JSON.
 */
package ambience.etl.test

import ambience.etl.jdbc.JDBCUpdater.PoolChoices
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.jdbc.ConnectionPool
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonInt32, BsonString}

object TestJDBCMetadata extends PanelBuilder with LoggingHelper2 {

  val stepType = ETLStepType("test.JDBCMetadata")

  final case class Info(pool: String = "")
  val InfoJson = { import io.circe.generic.auto._; import io.circe.syntax._
    Info().asJson
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    import io.circe.generic.auto._

    // Step values override the defaults, so a config of {} still decodes as {"pool": ""}.
    val json = InfoJson deepMerge step.json
    json.as[Info].bimap(
      err => error(step, err), info => run(cxt)(info) _
    )
  }

  // Adds the JDBC metadata of the configured pool to every record
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = from mapEval { doc =>
    // The pool is looked up again for every record, not once when the step is built.
    ConnectionPool.getPool(info.pool) match {
      case Some(pool) =>
        cxt logT LogMessage.Info("Got JDBC connection to " + info.pool) map { _ =>
          // A new connection is taken for each record after the log Task runs; finally closes it
          // even if a getter throws, and that exception then fails the Task.
          val connection = pool.ds.getConnection
          try {
            val md = connection.getMetaData
            doc.updated(
              "catalogSeparator"        -> BsonString(md.getCatalogSeparator),
              "identifierQuoteString"   -> BsonString(md.getIdentifierQuoteString),
              "databaseProductName"     -> BsonString(md.getDatabaseProductName),
              "databaseProductVersion"  -> BsonString(md.getDatabaseProductVersion),
              "databaseMajorVersion"    -> BsonInt32(md.getDatabaseMajorVersion),
              "databaseMinorVersion"    -> BsonInt32(md.getDatabaseMinorVersion),
              "driverMajorVersion"      -> BsonInt32(md.getDriverMajorVersion),
              "driverMinorVersion"      -> BsonInt32(md.getDriverMinorVersion)
            )
          } finally connection.close()
        }
      // If the pool name is unknown, the record passes through unchanged.
      case None => cxt logT LogMessage.Debug("Pool " + info.pool + " not found") as doc
    }
  }

  import io.circe.generic.auto._
  import io.circe.syntax._

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {

    // If the stored JSON does not decode, the panel falls back to an empty pool.
    val info = step.json.as[Info].toOption getOrElse Info()

    val poolField = PanelItem.select("pool", "Database", Json.fromString(info.pool), PoolChoices, true)
    Task(Panel(poolField :: Nil))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // A saved step's JSON holds only the pool field.
    results.as[Info].bimap(
      err  => err.message,
      info => step.copy(json = info.asJson)
    )
  }
}
