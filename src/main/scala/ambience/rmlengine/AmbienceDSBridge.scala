package ambience.rmlengine

import org.mongodb.scala.bson.collection.immutable.Document

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.jdk.DurationConverters._

import com.typesafe.config.Config

import com.alvator.arch._
import com.alvator.coredata.Data
import com.alvator.data2.{DataRecord, DataSchema}
import io.circe.Json
import io.circe.parser

import ambience.api.{DSBridge, Datasets}
import ambience.module.CurrentUser

object AmbienceDSBridge extends DSBridge with LoggingHelper2 {

  val config: Config = Elixir.get[Config]
  val api: Datasets = Elixir.get[Datasets]

  /**
   * Read once when the object initialises; a missing or malformed key makes that initialisation
   * fail.
   */
  private val GetNamesTimeout: FiniteDuration =
    config.getDuration("ambience.rml-engine.ds-bridge.get-names").toScala
  private val GetSchemaTimeout: FiniteDuration =
    config.getDuration("ambience.rml-engine.ds-bridge.get-schema").toScala
  private val GetRecordsTimeout: FiniteDuration =
    config.getDuration("ambience.rml-engine.ds-bridge.get-records").toScala

  /** Gets available dataset names.
    *
    * @return dataset names
    */
  override def datasetNames: List[String] =
    // With no current user, the result is empty rather than an error, so callers cannot tell this
    // apart from having no datasets.
    CurrentUser.get match {
      case Some(user) =>

        val namesF =
          api.getDatasets(user).map(_.map(_.value)).runToFuture(RMLEngineModule.io)

        // Blocks the calling thread; exceeding the timeout throws TimeoutException to the caller.
        Await.result(namesF, GetNamesTimeout)

      case _ =>
        log.warn(s"datasetNames: no current user")
        List()
    }

  /** Gets schema for given dataset.
    *
    * @param dataset dataset name.
    * @return schema for datasets.
    */
  override def schema(dataset: String): Option[DataSchema] =
    CurrentUser.get match {
      case Some(user) =>

        val schemaF =
          api.getSchema(user, Datasets.Name(dataset)).map(buildSchema).runToFuture(RMLEngineModule.io)

        Await.result(schemaF, GetSchemaTimeout)

      case _ =>
        log.warn(s"schema: no current user")
        None
    }

  /** Converts a dataset schema to a data schema, if one can be built. */
  def buildSchema(in: Data.Schema): Option[DataSchema] =
    // A null result from buildSchema becomes None.
    Option(AmbienceDataSource.buildSchema(in))

  /** Gets record for given dataset and parameters.
    *
    * @param dataset dataset name.
    * @param schema schema for the returned record.
    * @param inParamsOrEmpty parameters as json object with fields and values, or empty.
    * @return iterator of records.
    */
  override def getRecords(
      dataset: String,
      schema: DataSchema,
      inParamsOrEmpty: String
  ): Iterator[DataRecord] =
    CurrentUser.get match {
      case Some(user) =>

        // Blank or whitespace-only input, such as "  ", is treated as "{}".
        val inParams = if (inParamsOrEmpty.trim.isEmpty) "{}" else inParamsOrEmpty
        val json: Json = parser.parse(inParams) match {
          case Right(json) =>
            json

          // Invalid JSON is logged and replaced by an empty object, so records are still built,
          // just without parameters.
          case Left(errorMessage) =>
            log.info(s"Invalid inParams $inParams: $errorMessage")
            Json.obj()
        }

        // All records are collected into a list before the iterator is returned. The whole result
        // is held in memory, and the timeout covers building every record.
        val recsT =
          api
            .buildRecords(user, Datasets.Name(dataset), Datasets.Parameters(json))
            .map(toRecord(schema))
            .toListL
        Await.result(recsT.runToFuture(RMLEngineModule.io), GetRecordsTimeout).iterator

      case _ =>
        log.warn(s"getRecords: no current user")
        Iterator.empty
    }

  /** Converts a document to a record of the given schema. */
  def toRecord(schema: DataSchema)(doc: Document): DataRecord =
    AmbienceDataSource.buildRecord(schema)(doc)

}
