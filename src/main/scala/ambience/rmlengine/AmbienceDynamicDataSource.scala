/*
 * Loads a named dataset for a user through the Datasets API and gathers every returned document
 * into a list. It infers a schema from all of them, then emits each document converted to a
 * DataRecord under that schema.
 */
package ambience.rmlengine

import ambience.api.Datasets.{Name, Parameters}
import ambience.api.Datasets
import ambience.module.UserDB.User
import ambience.rmlengine.AmbienceDataSource.{buildRecord, buildSchema}
import com.alvator.arch.Elixir
import com.alvator.data2.{DataRecord, DataSchema, PushContext}
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document
import scala.jdk.CollectionConverters.{ListHasAsScala, MapHasAsScala}

class AmbienceDynamicDataSource(user: User, name: String)
    extends AmbienceDataSource(user, name) {

  override protected def load(cxt: PushContext, schema: DataSchema): Observable[DataRecord] = {
    val datasetsAPI = Elixir.get[Datasets]
    val dsName = Name(name)
    val params = cxt.getParameters()
    // Each parameter value becomes a JSON string, so a map of region -> EU and limit -> 5 yields
    // {"region":"EU","limit":"5"}.
    val inParams = Parameters(Json.fromFields(params.asScala.map(kv => kv._1 -> Json.fromString(kv._2))))

    // The schema is inferred from the loaded records rather than taken from the caller
    Observable.fromIterator(for {
      records <- datasetsAPI.buildRecords(user, dsName, inParams).toListL
      schema <- Task(inferSchema(records))
      vector <- Task(records.map(buildRecord(schema)(_)))
    } yield vector.iterator)
  }

  protected def inferSchema(docs: List[Document]): DataSchema = {
    val analysis = new DatasetFieldAnalysis(0)
    docs.foreach(doc => analysis.add(doc.toBsonDocument))
    val schema = buildSchema(analysis.results)
    log.info(s"schema: ${schema.getColumns.asScala.map(_.name).sorted.mkString(",")}")
    // Stores the schema as a side effect, so optSchema reflects the most recent load.
    optSchema = Some(schema)
    schema
  }
}
